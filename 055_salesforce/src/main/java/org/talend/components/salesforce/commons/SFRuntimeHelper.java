/*
 * Turns a configured column list into a record schema and into a list of module field names.
 * Dynamic columns add nothing to either. A column's studio type string decides its record type
 * through type, and the base schema is used only for columns that have no studio type.
 */
package org.talend.components.salesforce.commons;

import java.util.List;
import java.util.stream.Collectors;

import org.talend.components.salesforce.configuration.SchemaInfo;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public final class SFRuntimeHelper {

    private SFRuntimeHelper() {
    }

    /**
     * The record schema of the configured columns; a dynamic column adds no entry. A column with no studio type takes
     * the type of the same-named entry of the base schema, if one is given, else STRING.
     */
    public static Schema convertSchemaInfoList2TckSchema(final List<SchemaInfo> columns, final Schema baseSchema,
            final RecordBuilderFactory factory) {
        // With null columns the result is an empty RECORD schema.
        final Schema.Builder builder = factory.newSchemaBuilder(Schema.Type.RECORD);
        if (columns == null) {
            return builder.build();
        }
        for (final SchemaInfo column : columns) {
            // A column without a label is skipped as well as a dynamic one.
            if (column.getLabel() == null || SchemaInferer.DYNAMIC_TYPE.equals(column.getTalendType())) {
                continue;
            }
            final Schema.Entry base = baseSchema == null ? null : baseSchema.getEntry(column.getLabel());
            // Example: "Amount" with no studio type and a DOUBLE "Amount" in the base schema
            // becomes DOUBLE; with no base entry it becomes STRING through type(null). A set
            // studio type wins over the base entry.
            final Schema.Type type = column.getTalendType() == null && base != null ? base.getType() : type(column.getTalendType());
            // Every entry is nullable.
            final Schema.Entry.Builder entry = factory.newEntryBuilder().withName(column.getLabel()).withType(type).withNullable(true);
            if (column.getPattern() != null && !column.getPattern().isEmpty()) {
                // The pattern is carried as the "field.pattern" property only when it is not
                // empty.
                entry.withProp("field.pattern", column.getPattern());
            }
            builder.withEntry(entry.build());
        }
        return builder.build();
    }

    private static Schema.Type type(final String talendType) {
        if (talendType == null) {
            return Schema.Type.STRING;
        }
        // id_Short and id_Byte become INT; any type not listed, id_String included, becomes
        // STRING.
        switch (talendType) {
        case "id_Boolean":
            return Schema.Type.BOOLEAN;
        case "id_Integer":
        case "id_Short":
        case "id_Byte":
            return Schema.Type.INT;
        case "id_Long":
            return Schema.Type.LONG;
        case "id_Float":
            return Schema.Type.FLOAT;
        case "id_Double":
            return Schema.Type.DOUBLE;
        case "id_BigDecimal":
            return Schema.Type.DECIMAL;
        case "id_Date":
            return Schema.Type.DATETIME;
        case "id_byte[]":
            return Schema.Type.BYTES;
        default:
            return Schema.Type.STRING;
        }
    }

    /** The module field names of the columns (their original names, else their labels). */
    public static List<String> getFieldNameList(final List<SchemaInfo> columns) {
        // columns must not be null here. For label "acct" with original name "Name" the result is
        // "Name"; names that end up null or empty are dropped.
        return columns.stream().filter(c -> !SchemaInferer.DYNAMIC_TYPE.equals(c.getTalendType()))
                .map(c -> c.getOriginalDbColumnName() != null && !c.getOriginalDbColumnName().isEmpty() ? c.getOriginalDbColumnName()
                        : c.getLabel())
                .filter(n -> n != null && !n.isEmpty()).collect(Collectors.toList());
    }
}
