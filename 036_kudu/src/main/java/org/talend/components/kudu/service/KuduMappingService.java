/*
 * Translates a Kudu table schema into a record schema built with the injected factory. Each
 * column's type is chosen by toTalendType.
 */
package org.talend.components.kudu.service;

import org.apache.kudu.ColumnSchema;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Kudu table schema to record schema: one entry per column, in table order, nullable as the column is.
 */
@Service
public class KuduMappingService {

    @Service
    private RecordBuilderFactory factory;

    public Schema toTalendSchema(final org.apache.kudu.Schema kuduSchema) {
        // Entries are added in column order, keeping each column's name and nullability.
        final Schema.Builder builder = factory.newSchemaBuilder(Schema.Type.RECORD);
        for (ColumnSchema column : kuduSchema.getColumns()) {
            builder.withEntry(factory.newEntryBuilder().withName(column.getName()).withType(toTalendType(column.getType()))
                    .withNullable(column.isNullable()).build());
        }
        return builder.build();
    }

    /**
     * Narrow integers widen to INT, both string kinds become STRING, and both time types become
     * DATETIME. Any type not listed raises a ComponentException.
     */
    static Schema.Type toTalendType(final org.apache.kudu.Type type) {
        switch (type) {
        case INT8:
        case INT16:
        case INT32:
            return Schema.Type.INT;
        case INT64:
            return Schema.Type.LONG;
        case BINARY:
            return Schema.Type.BYTES;
        case STRING:
        case VARCHAR:
            return Schema.Type.STRING;
        case BOOL:
            return Schema.Type.BOOLEAN;
        case FLOAT:
            return Schema.Type.FLOAT;
        case DOUBLE:
            return Schema.Type.DOUBLE;
        // Both the microsecond timestamp and the date type map to DATETIME.
        case UNIXTIME_MICROS:
        case DATE:
            return Schema.Type.DATETIME;
        case DECIMAL:
            return Schema.Type.DECIMAL;
        // Unlisted types fail here rather than being mapped to a fallback type.
        default:
            throw new ComponentException("Unsupported Kudu type " + type);
        }
    }
}
