/*
 * Copies one column of the current Hyper result row into a Talend record builder, picking the
 * builder setter from the column's Hyper type tag. Null cells leave the field unset and JSON text
 * becomes a nested record. DATE and TIME become epoch-millisecond timestamps, TIMESTAMP and
 * TIMESTAMP_TZ become zoned date-times, and any other tag raises the localized unsupported-type
 * error.
 */
package org.talend.components.tableau.hyper.service;

import com.vallalor.hyperapi.Result;
import com.vallalor.hyperapi.ResultSchema;

import java.io.StringReader;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.stream.JsonParser;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.stream.input.json.JsonToRecord;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Service
public class HyperToRecordService extends BaseService {

    private static final long serialVersionUID = 5402502257441650535L;

    @Service
    private I18n i18n;

    @Service
    private RecordBuilderFactory recordFactory;

    public void addValue(final Record.Builder builder, final ResultSchema.Column column, final Result result,
            final int position) {

        // A null cell makes no builder call at all, so the field is simply absent from the record.
        if (result.isNull(position)) {
            return;
        }

        final String columnName = column.getName().getUnescaped();

        // try to get data as java primitive and set them in correct builder.set*() - method.
        switch (column.getTypeTag()) {
            case INT:
            case OID:
            case SMALL_INT:
                builder.withInt(columnName, result.getInt(position));
                break;
            case BIG_INT:
                builder.withLong(columnName, result.getLong(position));
                break;
            case BYTES:
            case GEOGRAPHY:
                builder.withBytes(columnName, result.getByteArray(position));
                break;
            case NUMERIC:
            case DOUBLE:
                builder.withDouble(columnName, result.getDouble(position));
                break;
            case BOOL:
                builder.withBoolean(columnName, result.getBool(position));
                break;
            case TEXT:
            case CHAR:
            case VARCHAR:
                builder.withString(columnName, result.getString(position));
                break;
            case JSON:

                final String value = result.getString(position);

                try (final JsonParser parser = Json.createParser(new StringReader(value))) {

                    // Moves the parser onto its first event; getObject needs that event to be the
                    // start of an object, so JSON holding an array or a scalar fails here.
                    parser.next();
                    builder.withRecord(columnName, new JsonToRecord(recordFactory).toRecord(parser.getObject()));

                }
                break;
            case TIME:
                // Time of day becomes milliseconds since midnight, truncating below one
                // millisecond: 01:00:00.5 is 3,600,500,000,000 ns, giving 3,600,500 ms.
                builder.withTimestamp(columnName,
                        TimeUnit.NANOSECONDS.toMillis(result.getLocalTime(position).toNanoOfDay()));
                break;
            case DATE:
                // Epoch day times 86,400,000: 1970-01-03 is day 2, giving 172,800,000 ms, which is
                // midnight UTC.
                builder.withTimestamp(columnName, TimeUnit.DAYS.toMillis(result.getLocalDate(position).toEpochDay()));
                break;
            case TIMESTAMP:
                // The zoneless timestamp is taken as wall-clock time in the JVM's default zone.
                builder.withDateTime(columnName, result.getLocalDateTime(position).atZone(ZoneId.systemDefault()));
                break;
            case TIMESTAMP_TZ:
                builder.withDateTime(columnName, result.getZonedDateTime(position));
                break;
            default:
                throw new ComponentException(i18n.errUnsupportedType(column.getTypeTag().toString()));
        }
    }
}
