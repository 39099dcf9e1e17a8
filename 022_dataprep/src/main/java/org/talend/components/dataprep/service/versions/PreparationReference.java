/*
 * Holds one preparation's id, name, owner, folder path and last-modification time, built from a
 * JSON object plus a folder lookup, and renders them as a single display line. Instances are
 * immutable, serializable and compared by value.
 */
package org.talend.components.dataprep.service.versions;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;

import javax.json.JsonNumber;
import javax.json.JsonObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@Builder
public class PreparationReference implements Serializable {

    private static final long serialVersionUID = -7617158623979890245L;

    /**
     * Shared by every instance; DateTimeFormatter is immutable, so one copy serves all threads.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);

    private final String reference;

    private final String description;

    private final String author;

    private final String path;

    /**
     * Epoch milliseconds; 0 stands for an absent date.
     */
    private final long lastModification;

    public static PreparationReference newInstance(final JsonObject json,
            final Folders folders) {
        // "id" and "name" must be present strings or javax.json throws; a missing folderId is
        // looked up as "", and an unknown folder or missing owner yields an empty string.
        return builder() //
                .reference(json.getString("id")) //
                .description(json.getString("name")) //
                .path(Optional.ofNullable(folders.get(json.getString("folderId", ""))) //
                        .map(Folders.Folder::getPath) //
                        .orElse("")) //
                .author(Optional.ofNullable(json.getJsonObject("owner")) //
                        .map(owner -> owner.getString("displayName")) //
                        .orElse("")) //
                .lastModification(Optional.ofNullable(json.getJsonNumber("lastModificationDate")) //
                        .map(JsonNumber::longValue) //
                        .orElse(Long.valueOf(0)) //
                        .longValue() //
                ).build();
    }

    public String getView() {
        String lastModificationText;
        // Zero or negative times print as empty text, read as UTC otherwise.
        if (getLastModification() > 0) {
            LocalDateTime dateTime = LocalDateTime
                    .ofInstant(Instant.ofEpochMilli(getLastModification()), ZoneId.of("UTC"));
            lastModificationText = formatter.format(dateTime);
        } else {
            lastModificationText = "";
        }
        // For example "Sales", "/q1", "admin", time 0 and id "p1" give "Sales, '/q1' (admin, ) -
        // p1".
        return String.format("%s, '%s' (%s, %s) - %s", getDescription(), getPath(), getAuthor(), lastModificationText,
                getReference());
    }
}
