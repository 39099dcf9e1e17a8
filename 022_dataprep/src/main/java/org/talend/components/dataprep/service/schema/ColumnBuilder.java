/*
 * Turns one column description, a JSON object with "name", "originalFieldName" and a "type" array,
 * into a schema entry built with the injected RecordBuilderFactory. build reads the names and
 * derives nullability from a JSON null or a "null" string in the type array. It asks
 * retrieveSchemaType for the type, which converts the object elements of that array through
 * convertType and falls back to STRING when there are none. The class keeps no state besides the
 * factory.
 */
package org.talend.components.dataprep.service.schema;

import java.io.Serializable;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@RequiredArgsConstructor
public class ColumnBuilder implements Serializable {

    private static final String DQ_TYPE_DATE = "DATE";

    private static final String ORIGINAL_FIELD_NAME = "originalFieldName";

    private static final String NAME = "name";

    private static final String TYPE = "type";

    private static final String DQ_NATIVE_TYPE = "dqNativeType";

    private final RecordBuilderFactory factory;

    /**
     * Requires "originalFieldName" and "name" as strings and "type" as an array; a missing or
     * mistyped key makes the javax.json getters throw. For example, a type of ["null",
     * {"type":"long","dqNativeType":"date"}] gives a nullable DATETIME entry.
     */
    public Schema.Entry build(final JsonObject column) {

        final String originalName = column.getString(ORIGINAL_FIELD_NAME);
        final String name = column.getString(NAME);

        final JsonArray typeArray = column.getJsonArray(TYPE);
        final boolean nullable = typeArray.contains(JsonValue.NULL) || isNullStringType(typeArray);
        final Schema.Type type = this.retrieveSchemaType(typeArray);

        // The original name goes into both the raw name and the "talend.component.label" property,
        // while the entry name is the "name" value.
        return this.factory.newEntryBuilder()
                .withName(name)
                .withRawName(originalName)
                .withProp("talend.component.label", originalName)
                .withNullable(nullable)
                .withType(type)
                .build();
    }

    /**
     * Check whether the type array declares a "null" string type.
     *
     * @param type the type array of a column
     * @return true if one of the string types is "null"
     */
    private static boolean isNullStringType(final JsonArray type) {
        return type.stream()
                .filter(JsonString.class::isInstance)
                .map(JsonString.class::cast)
                .map(JsonString::getString)
                .anyMatch("null"::equalsIgnoreCase);
    }

    /**
     * Non-object elements such as "null" strings are skipped. If several objects are present,
     * findAny returns the converted type of one of them; with none, the column becomes STRING.
     */
    private Schema.Type retrieveSchemaType(final JsonArray typeArray) {
        return typeArray.stream()
                .filter(JsonObject.class::isInstance)
                .map(JsonObject.class::cast)
                .map(this::convertType)
                .findAny().orElse(Schema.Type.STRING);
    }

    private Schema.Type convertType(final JsonObject column) {

        final String type = column.getString(TYPE);

        // Matching ignores case, so "Boolean" and "boolean" both give BOOLEAN; "int" widens to
        // LONG and "enum" maps to STRING.
        switch (type.toLowerCase()) {
            case "boolean":
                return Schema.Type.BOOLEAN;
            case "double":
                return Schema.Type.DOUBLE;
            case "float":
                return Schema.Type.FLOAT;
            case "long":
                // "long" becomes DATETIME only when dqNativeType is "DATE" in any case. getString
                // yields an empty string when that key is missing or not a string.
                final String dqType = column.getString(DQ_NATIVE_TYPE, "");
                return dqType.equalsIgnoreCase(DQ_TYPE_DATE) ? Schema.Type.DATETIME : Schema.Type.LONG;
            case "int":
                return Schema.Type.LONG;
            case "array":
                return Schema.Type.ARRAY;
            case "bytes":
                return Schema.Type.BYTES;
            case "enum":
                return Schema.Type.STRING;

            default:
                log.warn("Schema contains this type: {} and it fallback to default STRING handling.", type);
                return Schema.Type.STRING;
        }
    }
}
