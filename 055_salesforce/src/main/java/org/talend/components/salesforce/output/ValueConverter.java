/*
 * Reads values out of Records and writes them onto SObjects or their child objects in the types
 * the SOAP binding expects. extractValue turns DATETIME columns into java.util.Date, which
 * addField later turns into a Calendar. addField first base64-decodes BYTES values when they are
 * valid base64, then chooses between Date conversion, string parsing by the entry's field.pattern
 * property, string parsing by the entry's schema type, or passing the value through unchanged.
 */
package org.talend.components.salesforce.output;

import com.sforce.ws.bind.CalendarCodec;
import com.sforce.ws.bind.DateCodec;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.types.Time;
import com.sforce.ws.util.Base64;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.salesforce.commons.SFCommonHelper;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

@Slf4j
public class ValueConverter {

    private final OutputConfig configuration;

    private final CalendarCodec calendarCodec = new CalendarCodec();

    private final DateCodec dateCodec = new DateCodec();

    public ValueConverter(OutputConfig configuration) {
        this.configuration = configuration;
    }

    public Object extractValue(Record input, Schema.Entry entry) {
        if (Schema.Type.DATETIME.equals(entry.getType())) {
            ZonedDateTime dateTime = input.getDateTime(entry.getName());
            // A null date-time stays null, so the builders treat it as an empty value.
            return dateTime == null ? null : java.util.Date.from(dateTime.toInstant());
        }
        return input.get(Object.class, entry.getName());
    }

    public void addField(XmlObject target, Schema.Entry expected, String fieldName, Object value) {
        Object valueToAdd = convertIfNeeded(expected, value);
        Schema.Entry moduleEntry = expected;
        String datePattern = moduleEntry.getProp("field.pattern");

        if (valueToAdd instanceof java.util.Date date) {
            // The local time zone is used when the UTC option is off, or when it is on but the
            // pattern is date-only "yyyy-MM-dd"; only a UTC setting with any other pattern
            // converts in UTC.
            boolean useLocalTZ = !configuration.isDataTimeUTC()
                    || (configuration.isDataTimeUTC() && "yyyy-MM-dd".equals(datePattern));
            target.setField(fieldName, SFCommonHelper.convertDateToCalendar(date, useLocalTZ));
        } else if (valueToAdd instanceof String strValue && (datePattern != null && !datePattern.isEmpty())) {
            switch (datePattern) {
            case "yyyy-MM-dd'T'HH:mm:ss'.000Z'":
                target.setField(fieldName, calendarCodec.deserialize(strValue));
                break;
            case "yyyy-MM-dd":
                target.setField(fieldName, dateCodec.deserialize(strValue));
                break;
            default:
                target.setField(fieldName, new Time(strValue));
                break;
            }
        } else if (valueToAdd instanceof String str) {
            // Text without a pattern is parsed by schema type, so malformed numeric text throws a
            // NumberFormatException, and boolean text yields false unless it reads "true" in any
            // case.
            target.setField(fieldName, parseStringValue(str, expected.getType()));
        } else {
            target.setField(fieldName, valueToAdd);
        }
    }

    private Object convertIfNeeded(Schema.Entry expected, Object value) {
        // Only BYTES entries are decoded; text is turned into bytes with the platform default
        // charset, and data that is not valid base64 is passed on unchanged.
        if (expected.getType() == Schema.Type.BYTES) {
            byte[] data = null;
            if (value instanceof byte[] bytes) {
                data = bytes;
            } else if (value instanceof String str) {
                data = str.getBytes();
            }

            if (data != null && isValidBase64(new String(data))) {
                return Base64.decode(data);
            }
        }
        return value;
    }

    private boolean isValidBase64(String value) {
        try {
            return Base64.isBase64(value);
        } catch (RuntimeException e) {
            log.debug("Unable to validate Base64 value: {}", e.getMessage());
            return false;
        }
    }

    private Object parseStringValue(String str, Schema.Type type) {
        switch (type) {
        case BOOLEAN:
            return Boolean.parseBoolean(str);
        case DECIMAL:
            return new BigDecimal(str);
        case DOUBLE:
            return Double.parseDouble(str);
        case FLOAT:
            return Float.parseFloat(str);
        case INT:
            return Integer.parseInt(str);
        case LONG:
            return Long.parseLong(str);
        case BYTES:
            return str == null ? null : str.getBytes();
        default:
            return str;
        }
    }
}
