/*
 * Builds a RECORD schema from a row's "fields" array by handing each object element to a
 * ColumnBuilder that shares the same RecordBuilderFactory, then adding the resulting entries in
 * array order.
 */
package org.talend.components.dataprep.service.schema;

import java.io.Serializable;
import java.util.Optional;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Build a Schema from a Row
 */
public class SchemaBuilder implements Serializable {

    private final ColumnBuilder columnBuilder;

    private final RecordBuilderFactory factory;

    public SchemaBuilder(final RecordBuilderFactory factory) {
        this.factory = factory;
        this.columnBuilder = new ColumnBuilder(this.factory);
    }

    public Schema build(final JsonObject row) {

        final Schema.Builder schemaBuilder = this.factory.newSchemaBuilder(Schema.Type.RECORD);

        // A row without "fields" yields a record schema with no entries rather than an error.
        Optional.ofNullable(row.getJsonArray("fields")).ifPresent(array -> this.addColumns(schemaBuilder, array));

        return schemaBuilder.build();
    }

    private void addColumns(final Schema.Builder schema, final JsonArray array) {
        // Non-object elements are dropped silently, so only JSON objects become columns.
        array.stream()
                .filter(v -> v.getValueType() == JsonValue.ValueType.OBJECT)
                .map(JsonValue::asJsonObject)
                .map(this.columnBuilder::build)
                .forEach(schema::withEntry);
    }
}
