/*
 * Parses the Content-Disposition header of a REST response into its name and filename parameters.
 * The result is null when the header is absent. Otherwise each header value is split on
 * semicolons, each part is split on equals signs, and quotes are stripped, so the first two pieces
 * become a key and a value.
 */
package org.talend.components.tableau.hyper.util;

import static lombok.AccessLevel.PRIVATE;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.service.http.Response;

@NoArgsConstructor(access = PRIVATE)
public class ResponseUtil {

    public static ContentDisposition getContentDisposition(final Response<?> response) {
        final List<String> headerValues = response.headers().getOrDefault("Content-Disposition", Collections.emptyList());
        if (headerValues.isEmpty()) {
            return null;
        }
        //name="downloadResponse"; filename="Commissions Tutorial.tds"
        //type.split(";") -> name="downloadResponse", filename="Commissions Tutorial.tds"
        // , -> [name, "downloadResponse"], [filename, "Commissions Tutorial.tds"]
        final Map<String, String> map = headerValues.stream()
                .flatMap(headerValue -> Stream.of(headerValue.split(";")))
                .map(String::trim)
                .map(v -> Stream.of(v.split("=")).map(String::trim).map(s -> s.replace("\"", "")).toArray(String[]::new))
                .collect(Collectors.toMap(v -> v[0], v -> v[1]));
        // Keys are matched exactly as name and filename, and a missing parameter leaves that field
        // null; a key repeated across parts makes Collectors.toMap above throw
        // IllegalStateException.
        return ContentDisposition.builder().name(map.get("name")).fileName(map.get("filename")).build();
    }

    @Getter
    @Builder
    @AllArgsConstructor
    public static final class ContentDisposition {

        private final String name;

        private final String fileName;
    }
}
