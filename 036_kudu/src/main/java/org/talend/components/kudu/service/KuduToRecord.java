/*
 * Copies one Kudu cell into a record builder. addValue picks the builder method from the column
 * type the row reports, not from the type of the schema entry. It looks that entry up in the given
 * record schema by the same column name. Callers fill a record by calling it once for each column
 * of the row before building.
 */
package org.talend.components.kudu.service;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.apache.kudu.client.RowResult;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;

/**
 * Kudu row to record, one column at a time: the inverse of {@link RecordToKuduRow}. A null cell is left out.
 * Timestamps and dates come out in UTC (a date at its midnight).
 */
@Service
public class KuduToRecord {

    public void addValue(final String column, final Schema schema, final RowResult row, final Record.Builder builder) {
        if (row.isNull(column)) {
            return;
        }
        final Schema.Entry entry = schema.getEntry(column);
        switch (row.getColumnType(column)) {
        // INT8 and INT16 widen to int, so a byte column holding -5 arrives as int -5; only INT64
        // goes to long.
        case INT8:
            builder.withInt(entry, row.getByte(column));
            break;
        case INT16:
            builder.withInt(entry, row.getShort(column));
            break;
        case INT32:
            builder.withInt(entry, row.getInt(column));
            break;
        case INT64:
            builder.withLong(entry, row.getLong(column));
            break;
        case BINARY:
            // getBinaryCopy hands the builder its own byte array rather than a view on the row's
            // buffer.
            builder.withBytes(entry, row.getBinaryCopy(column));
            break;
        case STRING:
            builder.withString(entry, row.getString(column));
            break;
        case VARCHAR:
            builder.withString(entry, row.getVarchar(column));
            break;
        case BOOL:
            builder.withBoolean(entry, row.getBoolean(column));
            break;
        case FLOAT:
            builder.withFloat(entry, row.getFloat(column));
            break;
        case DOUBLE:
            builder.withDouble(entry, row.getDouble(column));
            break;
        case UNIXTIME_MICROS:
            // The timestamp's instant is kept exactly and only its zone is set to UTC.
            builder.withDateTime(entry, row.getTimestamp(column).toInstant().atZone(ZoneOffset.UTC));
            break;
        case DATE:
            builder.withDateTime(entry, row.getDate(column).toLocalDate().atStartOfDay(ZoneOffset.UTC));
            break;
        case DECIMAL:
            builder.withDecimal(entry, row.getDecimal(column));
            break;
        // Any other Kudu type goes in through the generic with call, using whatever object the row
        // returns for it.
        default:
            builder.with(entry, row.getObject(column));
        }
    }
}
