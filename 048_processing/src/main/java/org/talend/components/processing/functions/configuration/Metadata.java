/*
 * Describes fields by name, data type, semantic type and statistics held as JSON text, and finds
 * one entry by field name. Both classes are Serializable Lombok beans with empty and all-argument
 * constructors.
 */
package org.talend.components.processing.functions.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class Metadata implements Serializable {

    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class FieldMetadata implements Serializable {

        @Option
        @Documentation("Field.")
        private String field;

        @Option
        @Documentation("Data type of the field.")
        private String dataType;

        @Option
        @Documentation("Semantic type of the field.")
        private String semanticType;

        @Option
        @Documentation("Statistics (JSON format) of the field.")
        private String statistics;

    }

    /**
     * Starts as an empty list, so a lookup before any fields are set returns an empty Optional.
     */
    @Option
    @Documentation(value = "Fields.", tooltip = true)
    private List<FieldMetadata> fields = Collections.emptyList();

    public Optional<FieldMetadata> getMetadata(String field) {
        // Matches the exact, case-sensitive name. A null argument throws NullPointerException,
        // entries with null names never match, and when names repeat, findAny may return any one
        // of them.
        return fields.stream().filter(fm -> field.equals(fm.getField())).findAny();
    }

}
