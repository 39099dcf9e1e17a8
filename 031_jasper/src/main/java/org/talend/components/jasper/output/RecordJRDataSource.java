package org.talend.components.jasper.output;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.jasper.common.SchemaInfo;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;

/**
 * Bridges a list of component {@link Record}s to the JasperReports
 * {@link net.sf.jasperreports.engine.JRDataSource} contract.
 *
 * <p>JasperReports resolves each field declared in the report design by name. This class maps fields to the
 * corresponding value of the current record. The data source can be rewound with {@link #moveFirst()} and iterated
 * again.</p>
 */
public class RecordJRDataSource implements JRRewindableDataSource {

    /** Full list of records to render in the report. */
    private final List<Record> records;

    /** Iterator currently used to move through the records. Reset by {@link #moveFirst()}. */
    private Iterator<Record> iterator;

    /** Record currently exposed for field resolution. Null before the first {@link #next()} call. */
    private Record current;

    /**
     * Maps the original DB column names, such as {@code "CallDate"}, to the {@code label} defined in the schema
     * (e.g. {@code "CALLDATE"}). JasperReports report fields are resolved through this mapping.
     */
    private final Map<String, String> dbColumnToLabelMap;

    private final boolean hasDynamic;

    private String dynamicDatePattern;

    /**
     * Creates a data source directly from the provided records, without any schema mapping.
     *
     * @param records the records to render.
     */
    public RecordJRDataSource(final List<Record> records) {
        // Delegates with a null schema, so the label map stays empty and no dynamic column is
        // detected; every field is then read directly by its name.
        this(records, null);
    }

    /**
     * Creates a data source from the provided records and builds the DB-column-name -> label mapping from the schema so
     * that JasperReports field names (original DB column names) can be resolved to the record's labels.
     *
     * @param records the records to render.
     * @param schema  the schema describing the columns; may be {@code null}.
     */
    public RecordJRDataSource(final List<Record> records, final List<SchemaInfo> schema) {
        this.records = records;
        this.iterator = records.iterator();
        this.dbColumnToLabelMap = buildDbColumnToLabelMap(schema);
        // Must run after the schema is known; it also sets dynamicDatePattern as a side effect,
        // which toInstant later relies on.
        this.hasDynamic = hasDynamic(schema);
    }

    private Map<String, String> buildDbColumnToLabelMap(List<SchemaInfo> schema) {
        Map<String, String> map = new HashMap<>();
        if (schema != null) {
            for (SchemaInfo si : schema) {
                // Entries missing either name are skipped; a duplicate DB column name keeps the
                // last label seen.
                if (si.getOriginalDbColumnName() != null && si.getLabel() != null) {
                    map.put(si.getOriginalDbColumnName(), si.getLabel());
                }
            }
        }
        return map;
    }

    /** Detects a dynamic column in the schema and remembers its date pattern. */
    private boolean hasDynamic(List<SchemaInfo> schema) {
        if (schema == null) {
            return false;
        }
        for (SchemaInfo column : schema) {
            // Only the first dynamic column counts; its pattern is the one used for all string
            // dates.
            if ("id_Dynamic".equals(column.getTalendType())) {
                dynamicDatePattern = column.getPattern();
                return true;
            }
        }
        return false;
    }

    /**
     * Advances to the next record.
     *
     * @return {@code true} if another record is available, {@code false} when the iteration is finished.
     */
    @Override
    public boolean next() throws JRException {
        if (iterator.hasNext()) {
            current = iterator.next();
            return true;
        }
        // Cleared at the end so getFieldValue returns null once iteration is finished.
        current = null;
        return false;
    }

    /**
     * Returns the value of the requested report field for the current record.
     *
     * @param jrField the report field being resolved.
     * @return the field value, or {@code null} if no current record or no value is available.
     */
    @Override
    public Object getFieldValue(final JRField jrField) throws JRException {
        if (current == null) {
            return null;
        }
        Object raw = readRawValue(jrField);
        if (raw == null) {
            return null;
        }
        return coerce(raw, jrField.getValueClass());
    }

    /**
     * Reads the raw (untyped) value of the report field from the current record, using the DB-column-name -> label
     * mapping to resolve the field name.
     */
    private Object readRawValue(final JRField jrField) {
        String fieldName = jrField.getName();
        String labelByDbColumn = dbColumnToLabelMap.get(fieldName);
        // Without a schema mapping, a field name is only tried directly on the record when the
        // schema has a dynamic column or there is no mapping at all; otherwise the field yields null.
        if (labelByDbColumn == null && !hasDynamic && !dbColumnToLabelMap.isEmpty()) {
            return null;
        }
        String key = labelByDbColumn != null ? labelByDbColumn : fieldName;
        // A failing lookup (missing entry, type mismatch) is turned into null so one bad field
        // does not abort the report fill.
        try {
            return current.get(Object.class, key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Rewinds the data source so it can be iterated again from the first record.
     */
    @Override
    public void moveFirst() throws JRException {
        // A fresh iterator is needed because Iterator cannot be reset; current is cleared until
        // the next call to next().
        iterator = records.iterator();
        current = null;
    }

    /**
     * Converts a raw value to the Java type declared in the report field so that it matches {@code valueClass}.
     */
    private Object coerce(final Object raw, final Class<?> valueClass) {
        // A null value class or an already matching value is passed through unchanged.
        if (valueClass == null || valueClass.isInstance(raw)) {
            return raw;
        }
        if (valueClass == String.class) {
            return String.valueOf(raw);
        }
        if (Number.class.isAssignableFrom(valueClass)) {
            return coerceNumber(raw, valueClass);
        }
        if (valueClass == Boolean.class) {
            // Non-boolean text follows Boolean.valueOf, so anything other than "true" (any case)
            // becomes false.
            return raw instanceof Boolean bool ? bool : Boolean.valueOf(raw.toString().trim());
        }
        if (Date.class.isAssignableFrom(valueClass)) {
            return coerceDate(raw, valueClass);
        }
        // Unknown/unsupported target type: return the raw value and let JasperReports handle it.
        return raw;
    }

    /**
     * Converts a raw value (numeric, decimal string, ...) to the requested {@link Number} type (Integer, Long, Double,
     * BigDecimal, ...).
     */
    private Object coerceNumber(final Object raw, final Class<?> valueClass) {
        // Non-numeric text makes the BigDecimal constructor throw NumberFormatException, which is
        // not caught here.
        Number number = raw instanceof Number num ? num : new BigDecimal(raw.toString().trim());
        if (valueClass == Integer.class) {
            // Narrowing conversions truncate silently, e.g. 3000000000L as Integer gives
            // -1294967296 and 2.9 gives 2.
            return number.intValue();
        }
        if (valueClass == Long.class) {
            return number.longValue();
        }
        if (valueClass == Double.class) {
            return number.doubleValue();
        }
        if (valueClass == Float.class) {
            return number.floatValue();
        }
        if (valueClass == Short.class) {
            return number.shortValue();
        }
        if (valueClass == Byte.class) {
            return number.byteValue();
        }
        if (valueClass == BigDecimal.class) {
            return number instanceof BigDecimal bigDecimal
                    ? bigDecimal : new BigDecimal(number.toString());
        }
        // Unknown number types: return the Number as is.
        return number;
    }

    /**
     * Converts a raw value ({@link Instant}, {@link Date}, epoch number, date string, ...) to the date types declared
     * in the report ({@link Date}, {@link Timestamp}, {@code java.sql.Date}...).
     */
    private Object coerceDate(final Object raw, final Class<?> valueClass) {
        Instant instant = toInstant(raw);
        if (instant == null) {
            // Unsupported source types give a null field value instead of an error.
            return null;
        }
        if (valueClass == Timestamp.class) {
            return Timestamp.from(instant);
        }
        if (valueClass == java.sql.Date.class) {
            return new java.sql.Date(instant.toEpochMilli());
        }
        // Date and subclasses (Time, ...): concrete java.util.Date.
        return Date.from(instant);
    }

    /**
     * Converts a raw temporal value to an {@link Instant}, or {@code null} if its type is not supported. Strings are
     * parsed with the dynamic column date pattern when one is set, otherwise as ISO-8601.
     */
    private Instant toInstant(final Object raw) {
        if (raw instanceof Instant instant) {
            return instant;
        }
        if (raw instanceof Date date) { // also Timestamp, java.sql.Date, java.sql.Time
            return Instant.ofEpochMilli(date.getTime());
        }
        if (raw instanceof Number number) {
            // Numbers are read as epoch milliseconds, e.g. 86400000 is 1970-01-02T00:00:00Z.
            return Instant.ofEpochMilli(number.longValue());
        }
        if (raw instanceof String text) {
            if (StringUtils.isNoneBlank(dynamicDatePattern)) {
                // SimpleDateFormat is not thread-safe, so a new instance is built for every value.
                SimpleDateFormat sdf = new SimpleDateFormat(dynamicDatePattern);
                try {
                    Date parsedDate = sdf.parse(text);
                    return Instant.ofEpochMilli(parsedDate.getTime());
                } catch (ParseException e) {
                    // A string that does not match the dynamic pattern fails the whole report.
                    throw new ComponentException(e);
                }
            } else {
                // ISO-8601 (e.g. "2014-06-23T10:00:00Z")
                return Instant.parse(text);
            }
        }
        return null;
    }
}
