/*
 * Maps a v2 JSON entity onto a fixed schema. The schema decides which fields exist and their
 * types, and each JSON value is converted to that type whether the service sent a number, a
 * boolean or a string. Entity fields absent from the schema are dropped. Dates in the v2 wire form
 * become zoned date-times that keep their offset.
 */
package org.talend.components.odata.runtime.input;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;

import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Turns an entity of an OData v2 JSON answer into a record of the given schema. v2 JSON writes Int64, Decimal (and
 * often Double) as strings and dates as "/Date(millis[+-offset minutes])/"; a missing property gives null, an object
 * or array (an expanded navigation property) its JSON text.
 */
public class OdataRecordBuilder {

    /**
     * Group 1 is epoch milliseconds, possibly negative; group 2 is an optional signed offset in
     * minutes. For example, /Date(0+060)/ is 1970-01-01T01:00+01:00.
     */
    private static final Pattern V2_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d+)?\\)/");

    private final RecordBuilderFactory recordBuilderFactory;

    private final Schema schema;

    public OdataRecordBuilder(final RecordBuilderFactory recordBuilderFactory, final Schema schema) {
        this.recordBuilderFactory = recordBuilderFactory;
        this.schema = schema;
    }

    public Record build(final JsonNode entity) {
        // The builder is bound to the schema, and every schema entry is written, in schema order.
        final Record.Builder builder = recordBuilderFactory.newRecordBuilder(schema);
        for (final Schema.Entry entry : schema.getEntries()) {
            final JsonNode value = entity.get(entry.getName());
            // A field missing from the entity and a JSON null both give null.
            builder.with(entry, value == null || value.isNull() ? null : convert(entry.getType(), value));
        }
        return builder.build();
    }

    private static Object convert(final Schema.Type type, final JsonNode value) {
        // Objects and arrays, such as an expanded navigation property, become JSON text whatever
        // the entry type.
        if (value.isContainerNode()) {
            return value.toString();
        }
        final String text = value.asText();
        switch (type) {
        case INT:
            // Numeric types accept a JSON number or a numeric string. For example,
            // "9007199254740993" as LONG gives that exact long through Long.valueOf.
            return value.isNumber() ? value.intValue() : Integer.valueOf(text);
        case LONG:
            return value.isNumber() ? value.longValue() : Long.valueOf(text);
        case DOUBLE:
            return value.isNumber() ? value.doubleValue() : Double.valueOf(text);
        case FLOAT:
            return value.isNumber() ? value.floatValue() : Float.valueOf(text);
        case DECIMAL:
            return value.isNumber() ? value.decimalValue() : new BigDecimal(text);
        case BOOLEAN:
            // A string goes through Boolean.valueOf, so only "true", in any case, gives true.
            return value.isBoolean() ? value.booleanValue() : Boolean.valueOf(text);
        case DATETIME:
            return dateTime(text);
        case BYTES:
            try {
                // For a JSON string, Jackson decodes the text as Base64.
                return value.binaryValue();
            } catch (final IOException e) {
                throw new ComponentException(e);
            }
        default:
            // Strings, and every type not listed, take the node's text.
            return text;
        }
    }

    private static ZonedDateTime dateTime(final String text) {
        final Matcher matcher = V2_DATE.matcher(text);
        if (matcher.matches()) {
            // Minutes become seconds: +060 gives 3600 seconds, an offset of +01:00. Without an
            // offset the zone is UTC.
            final ZoneOffset offset = matcher.group(2) == null ? ZoneOffset.UTC
                    : ZoneOffset.ofTotalSeconds(Integer.parseInt(matcher.group(2)) * 60);
            // The instant comes from the milliseconds alone; the offset only sets how it is shown.
            return Instant.ofEpochMilli(Long.parseLong(matcher.group(1))).atZone(offset);
        }
        // Any other text is read as ISO-8601 with an offset, such as 1970-01-01T00:00:00Z.
        return OffsetDateTime.parse(text).toZonedDateTime();
    }
}
