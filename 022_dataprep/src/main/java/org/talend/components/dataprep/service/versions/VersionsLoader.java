/*
 * Selects the version entries of a single preparation from a JSON array, parses each into a
 * Version with its name, creation date and author, and returns them sorted by Version's natural
 * ordering.
 */
package org.talend.components.dataprep.service.versions;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class VersionsLoader {

    /**
     * Expects milliseconds plus an offset such as +02:00; LocalDateTime.parse drops the offset, so
     * times written with different offsets are not normalized.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    public static List<Version> loadVersions(final String prepId, final JsonArray versions) {
        return versions.stream() //
                .map(JsonValue::asJsonObject) //
                .filter(jsonVersion -> prepId.equals(jsonVersion.getString("preparationId"))) //
                .map(VersionsLoader::parseVersion) //
                .sorted(Comparator.naturalOrder()) //
                .collect(Collectors.toList()); //
    }

    private static Version parseVersion(final JsonObject json) {
        final LocalDateTime creationDate = LocalDateTime.parse(json.getString("creationDate"), formatter);
        final Version.Attributes attributes = new Version.Attributes(json.getString("name"), creationDate,
                json.getString("author"));

        return new Version(attributes, json.getString("id"));
    }

}
