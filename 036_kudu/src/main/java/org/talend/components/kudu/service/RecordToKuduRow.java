/*
 * Converts field values of Talend Component Kit records into a Kudu PartialRow, one column per
 * call. addValue reads the field with a reader chosen by the record field type. It then writes the
 * value with a writer chosen by the pair of Kudu column type and record field type. Both lookups
 * use static immutable tables shared by all calls. A pair missing from the writer table is
 * rejected with a localized ComponentException, and null values become Kudu nulls.
 */
package org.talend.components.kudu.service;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Map;

import javax.json.JsonObject;

import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.kudu.Type;
import org.apache.kudu.client.PartialRow;
import org.apache.kudu.shaded.com.google.common.collect.ImmutableMap;
import org.apache.kudu.shaded.com.google.common.collect.ImmutableTable;
import org.apache.kudu.shaded.com.google.common.collect.Table;
import org.talend.components.common.stream.output.json.RecordToJson;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
@NoArgsConstructor
public class RecordToKuduRow extends BaseService {

    /**
     * Define Record Type to Kudu Type consumers (an unsupported combination throws an exception)
     */

    private final static KuduConsumer<Integer> KUDU_INTEGER_TO_INT8 =
            (to, column, value) -> to.addByte(column, value.byteValue());

    /**
     * Narrows with shortValue and keeps the low 16 bits, so 70000 becomes 4464. The INT8 writer
     * above does the same with byteValue, so 300 becomes 44.
     */
    private final static KuduConsumer<Integer> KUDU_INTEGER_TO_INT16 =
            (to, column, value) -> to.addShort(column, value.shortValue());

    /**
     * INT32 takes the Integer unchanged. Record INT feeds only the INT8, INT16, INT32 and DECIMAL
     * columns, while INT64 accepts only record LONG.
     */
    private final static KuduConsumer<Integer> KUDU_INTEGER_TO_INT32 = PartialRow::addInt;

    private final static KuduConsumer<Long> KUDU_LONG_INT64 = PartialRow::addLong;

    private final static KuduConsumer<byte[]> KUDU_BYTES_TO_BINARY = PartialRow::addBinary;

    private final static KuduConsumer<String> KUDU_STRING_TO_STRING = PartialRow::addString;

    /**
     * Record STRING can go to either Kudu STRING or VARCHAR, depending on the column type passed
     * in.
     */
    private final static KuduConsumer<String> KUDU_STRING_TO_VARCHAR = PartialRow::addVarchar;

    private final static KuduConsumer<Boolean> KUDU_BOOLEAN_TO_BOOL = PartialRow::addBoolean;

    private final static KuduConsumer<Float> KUDU_FLOAT_TO_FLOAT = PartialRow::addFloat;

    private final static KuduConsumer<Double> KUDU_DOUBLE_TO_DOUBLE = PartialRow::addDouble;

    /**
     * Goes through double because BigDecimal.valueOf uses the double's string form. An Integer 7
     * becomes 7.0, and a Float 0.1f becomes 0.10000000149011612.
     */
    private final static KuduConsumer<Number> KUDU_NUMBER_TO_DECIMAL =
            (to, column, value) -> to.addDecimal(column, BigDecimal.valueOf(value.doubleValue()));

    private final static KuduConsumer<BigDecimal> KUDU_DECIMAL_TO_DECIMAL = PartialRow::addDecimal;

    /**
     * Writes BigDecimal.toString, which can use exponent notation; a value with unscaled 1 and
     * scale -3 is written as 1E+3.
     */
    private final static KuduConsumer<BigDecimal> KUDU_DECIMAL_TO_STRING =
            (to, column, value) -> to.addString(column, value.toString());

    /**
     * The instant is reduced to epoch milliseconds before it is wrapped in a Timestamp. So
     * 12:00:00.123456 loses its last 456 microseconds, and the zone matters only through the
     * instant.
     */
    private final static KuduConsumer<ZonedDateTime> KUDU_ZONEDDATETIME_TO_UNIXTIME_MICROS =
            (to, column, value) -> to.addTimestamp(column, new Timestamp(value.toInstant().toEpochMilli()));

    /**
     * Also built from the instant's epoch milliseconds, so the zone counts only through the
     * instant it names.
     */
    private final static KuduConsumer<ZonedDateTime> KUDU_ZONEDDATETIME_TO_DATE =
            (to, column, value) -> to.addDate(column, new Date(value.toInstant().toEpochMilli()));

    /**
     * The long is taken as epoch milliseconds, which is what the Timestamp constructor expects:
     * 1000 means one second after the epoch.
     */
    private final static KuduConsumer<Long> KUDU_LONG_TO_TIMESTAMP =
                (to, column, value) -> to.addTimestamp(column, new Timestamp(value));


    /**
     * A nested record is stored as its JSON text, using a new RecordToJson on each call.
     */
    private final static KuduConsumer<Record> KUDU_RECORD_TO_STRING = (to, column, value) -> {
        RecordToJson recordToJson = new RecordToJson();
        JsonObject jsonObject = recordToJson.fromRecord(value);
        to.addString(column, jsonObject.toString());

    };

    /**
     * Rows are Kudu column types and columns are record field types. Any pair not listed is
     * unsupported, and addValue throws for it. Each writer's parameter type matches what the
     * MAP_FROM_TCK reader returns for that record type; for example, the DECIMAL reader gives a
     * BigDecimal for KUDU_DECIMAL_TO_STRING.
     */
    private final static Table<Type, Schema.Type, KuduConsumer<?>> TABLE_VALUE_TO_KUDU =
            ImmutableTable.<Type, Schema.Type, KuduConsumer<?>>builder()
                    .put(Type.INT8, Schema.Type.INT, KUDU_INTEGER_TO_INT8)
                    .put(Type.INT16, Schema.Type.INT, KUDU_INTEGER_TO_INT16)
                    .put(Type.INT32, Schema.Type.INT, KUDU_INTEGER_TO_INT32)
                    .put(Type.INT64, Schema.Type.LONG, KUDU_LONG_INT64)
                    .put(Type.BINARY, Schema.Type.BYTES, KUDU_BYTES_TO_BINARY)
                    .put(Type.STRING, Schema.Type.STRING, KUDU_STRING_TO_STRING)
                    .put(Type.STRING, Schema.Type.DECIMAL, KUDU_DECIMAL_TO_STRING)
                    .put(Type.VARCHAR, Schema.Type.STRING, KUDU_STRING_TO_VARCHAR)
                    .put(Type.BOOL, Schema.Type.BOOLEAN, KUDU_BOOLEAN_TO_BOOL)
                    .put(Type.FLOAT, Schema.Type.FLOAT, KUDU_FLOAT_TO_FLOAT)
                    .put(Type.DOUBLE, Schema.Type.DOUBLE, KUDU_DOUBLE_TO_DOUBLE)
                    .put(Type.UNIXTIME_MICROS, Schema.Type.DATETIME, KUDU_ZONEDDATETIME_TO_UNIXTIME_MICROS)
                    .put(Type.UNIXTIME_MICROS, Schema.Type.LONG, KUDU_LONG_TO_TIMESTAMP)
                    .put(Type.DATE, Schema.Type.DATETIME, KUDU_ZONEDDATETIME_TO_DATE)
                    .put(Type.STRING, Schema.Type.RECORD, KUDU_RECORD_TO_STRING)
                    .put(Type.DECIMAL, Schema.Type.DOUBLE, KUDU_NUMBER_TO_DECIMAL)
                    .put(Type.DECIMAL, Schema.Type.FLOAT, KUDU_NUMBER_TO_DECIMAL)
                    .put(Type.DECIMAL, Schema.Type.INT, KUDU_NUMBER_TO_DECIMAL)
                    .put(Type.DECIMAL, Schema.Type.LONG, KUDU_NUMBER_TO_DECIMAL)
                    .put(Type.DECIMAL, Schema.Type.DECIMAL, KUDU_DECIMAL_TO_DECIMAL).build();

    /**
     * Readers of values coming from TCK records
     */
    private final static Map<Schema.Type, TCKSupplierFunction<?>> MAP_FROM_TCK =
            ImmutableMap.<Schema.Type, TCKSupplierFunction<?>>builder()
                    .put(Schema.Type.STRING, (from, column) -> from.get(String.class, column))
                    .put(Schema.Type.DECIMAL, (from, column) -> from.get(BigDecimal.class, column))
                    .put(Schema.Type.BYTES, (from, column) -> from.get(byte[].class, column))
                    .put(Schema.Type.INT, (from, column) -> from.get(Integer.class, column))
                    .put(Schema.Type.LONG, (from, column) -> from.get(Long.class, column))
                    .put(Schema.Type.FLOAT, (from, column) -> from.get(Float.class, column))
                    .put(Schema.Type.DOUBLE, (from, column) -> from.get(Double.class, column))
                    .put(Schema.Type.BOOLEAN, (from, column) -> from.get(Boolean.class, column))
                    .put(Schema.Type.DATETIME, (from, column) -> from.get(ZonedDateTime.class, column))
                    .put(Schema.Type.RECORD, (from, column) -> from.get(Record.class, column))
                    .put(Schema.Type.ARRAY, (from, column) -> from.get(Collection.class, column))
                    .build();

    /**
     * Injected by the framework and used only for the message on unsupported type pairs.
     */
    @Service
    private I18n i18n;

    /**
     * Reads one named field of a record as the Java type tied to its schema type.
     */
    interface TCKSupplierFunction<T> {
        T get(Record from, String column);
    }

    /**
     * Writes one value into the named column of a Kudu row.
     */
    interface KuduConsumer<T> {
        void accept(PartialRow to, String column, T value);
    }

    /**
     * The two type arguments are required. For example, tckType LONG with kuduType UNIXTIME_MICROS
     * reads a Long and writes it as a millisecond Timestamp.
     */
    public void addValue(String columnName, @NonNull Schema.Type tckType, @NonNull Type kuduType, Record from,
            PartialRow to) {

        // Uses the raw type so the Object read below can be passed without a cast; the table's
        // pairing keeps the runtime types matching.
        KuduConsumer putValueToKudu = TABLE_VALUE_TO_KUDU.get(kuduType, tckType);
        // Every record type in the writer table has a reader here, so after the check below this
        // is non-null. ARRAY has a reader but no writer, so it always throws.
        TCKSupplierFunction<?> readValueFromTck = MAP_FROM_TCK.get(tckType);
        if (putValueToKudu == null) {
            throw new ComponentException(i18n.errorCantConvertRecordToKudu(tckType.toString(), kuduType.toString()));
        }
        // A null read is not passed to the writers, several of which dereference the value; the
        // column is explicitly set to null instead.
        Object value = readValueFromTck.get(from, columnName);
        if (value != null) {
            putValueToKudu.accept(to, columnName, value);
        } else {
            to.setNull(columnName);
        }
    }
}
