/*
 * Writes one field of a Talend record into a Hyper inserter. FROM_TCK reads the field by its
 * Talend type as a boxed value in an Optional. TO_HYPER is keyed by the target column's Hyper type
 * tag and the Talend type, and it converts that value and adds it. addValue looks up both, then
 * adds the value, adds a null for a nullable column, or throws a localized error. Both tables are
 * immutable and built once in static initializers, so the service holds no per-call state besides
 * the injected messages.
 */
package org.talend.components.tableau.hyper.service;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;
import com.vallalor.hyperapi.Inserter;
import com.vallalor.hyperapi.TypeTag;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.json.JsonObject;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.stream.output.json.RecordToJson;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.Schema.Type;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Slf4j
@Service
public class RecordToHyperService extends BaseService {

    private static final long serialVersionUID = 8598192843294397150L;

    /**
     * Guava table with Hyper type tags as rows and Talend types as columns; only listed pairs are
     * supported, so an INT field bound for a BIG_INT column has no entry and fails. A repeated
     * pair in the builder would throw when the class loads.
     */
    private static final Table<TypeTag, Type, HyperConsumer<?>> TO_HYPER;

    @Service
    private I18n i18n;

    /**
     * DECIMAL fields are read as strings so they can go to TEXT columns, while FLOAT and DOUBLE
     * are read as their own boxed types and meet separate DOUBLE converters.
     */
    private static final Map<Type, TCKSupplierFunction<?>> FROM_TCK;

    static {
        FROM_TCK = ImmutableMap.<Type, TCKSupplierFunction<?>>builder() //
                .put(Type.STRING, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(String.class, column)))
                .put(Type.DECIMAL, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(String.class, column)))
                .put(Type.BYTES, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(byte[].class, column)))
                .put(Type.INT, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(Integer.class, column)))
                .put(Type.LONG, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(Long.class, column)))
                .put(Type.FLOAT, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(Float.class, column)))
                .put(Type.DOUBLE, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(Double.class, column)))
                .put(Type.BOOLEAN, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(Boolean.class, column)))
                .put(Type.DATETIME, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(ZonedDateTime.class, column)))
                .put(Type.RECORD, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(Record.class, column)))
                .put(Type.ARRAY, (TCKSupplierFunction<Object>)(from, column) -> Optional.ofNullable(from.get(Collection.class, column)))
                .build();
    }

    static {
        // @formatter:off
        TO_HYPER = ImmutableTable.<TypeTag, Schema.Type, HyperConsumer<?>>builder()
                .put(TypeTag.INT,
                        Type.INT,
                        (HyperConsumer<Integer>)Inserter::add)
                .put(TypeTag.OID,
                        Type.INT,
                        (HyperConsumer<Integer>)Inserter::add)
                .put(TypeTag.SMALL_INT,
                        Type.INT,
                        (HyperConsumer<Integer>)(to, value) -> to.add(value.shortValue()))
                .put(TypeTag.BIG_INT,
                        Type.LONG,
                        (HyperConsumer<Long>)Inserter::add)
                .put(TypeTag.BYTES,
                        Type.BYTES,
                        (HyperConsumer<byte[]>)Inserter::add)
                .put(TypeTag.GEOGRAPHY,
                        Type.BYTES,
                        (HyperConsumer<byte[]>)Inserter::add)
                .put(TypeTag.DOUBLE,
                        Type.DOUBLE,
                        (HyperConsumer<Double>)Inserter::add)
                .put(TypeTag.DOUBLE,
                        Type.FLOAT,
                        (HyperConsumer<Float>)Inserter::add)
                .put(TypeTag.NUMERIC,
                        Type.DOUBLE,
                        (HyperConsumer<Double>)(to, value) -> {
                            // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as
                            // 0.1 rather than its longer exact binary expansion.
                            to.add(BigDecimal.valueOf(value.doubleValue()));
                        })
                .put(TypeTag.BOOL,
                        Type.BOOLEAN,
                        (HyperConsumer<Boolean>)Inserter::add)
                .put(TypeTag.TEXT,
                        Type.STRING,
                        (HyperConsumer<String>) Inserter::add)
                .put(TypeTag.TEXT,
                        Type.DECIMAL,
                        (HyperConsumer<String>) Inserter::add)
                .put(TypeTag.CHAR,
                        Type.STRING,
                        (HyperConsumer<String>)Inserter::add)
                .put(TypeTag.VARCHAR,
                        Type.STRING,
                        (HyperConsumer<String>)Inserter::add)
                .put(TypeTag.JSON,
                        Type.RECORD,
                        (HyperConsumer<Record>)(to, value) -> {
                            // A nested record is serialized to compact JSON object text for a JSON
                            // column.
                            final RecordToJson recordToJson = new RecordToJson();
                            final JsonObject jsonObject = recordToJson.fromRecord(value);
                            to.add(jsonObject.toString());
                        })
                .put(TypeTag.TIMESTAMP_TZ,
                        Type.DATETIME,
                        (HyperConsumer<ZonedDateTime>)Inserter::add)
                .put(TypeTag.TIME,
                        Type.DATETIME,
                        (HyperConsumer<ZonedDateTime>)(to, value) -> to.add(LocalTime.from(value)))
                .put(TypeTag.TIMESTAMP,
                        Type.DATETIME,
                        (HyperConsumer<ZonedDateTime>)(to, value) -> to.add(LocalDateTime.from(value)))
                .put(TypeTag.DATE,
                        Type.DATETIME,
                        (HyperConsumer<ZonedDateTime>)(to, value) -> to.add(LocalDate.from(value)))
                .build();
        // @formatter:on
    }

    public void addValue(final String columnName,
            final boolean isNullable,
            @NonNull final Schema.Type tckType,
            @NonNull final TypeTag hyperType,
            final Record from,
            final Inserter to) {
        final TCKSupplierFunction<?> readFromTck = FROM_TCK.get(tckType);
        // Raw type so accept can take the Object read from the record; the table's pairing keeps
        // the reader and converter types aligned.
        final HyperConsumer hyperConsumer = TO_HYPER.get(hyperType, tckType);

        // Checked before reading, so a mismatched pair fails even for a null field; an ARRAY field
        // always ends here because no pair uses ARRAY.
        if (hyperConsumer == null) {
            throw new ComponentException(i18n.errUnsupportedType(hyperType.toString()));
        }

        // readFromTck cannot be null here, since the pair check passed and each Talend type used
        // in TO_HYPER has a reader in FROM_TCK.
        final Optional<?> opt = readFromTck.get(from, columnName);
        if (opt.isPresent()) {
            hyperConsumer.accept(to, opt.get());
        } else {
            // Any field the reader returns as null lands here: a nullable column gets a Hyper
            // null, otherwise the row cannot be written.
            if (isNullable) {
                to.addNull();
            } else {
                throw new ComponentException(i18n.errorCantSetNullInNonNullableColumn(columnName));
            }
        }
    }

    /**
     * Reads a field as an Optional, empty when the record returns null for it.
     */
    interface TCKSupplierFunction<T> {

        Optional<T> get(final Record from, final String columnName);
    }

    /**
     * Adds one converted value to the inserter; implementations may narrow or reformat it first,
     * as the SMALL_INT and NUMERIC entries do.
     */
    interface HyperConsumer<T> {

        void accept(final Inserter to, final T value);
    }
}
