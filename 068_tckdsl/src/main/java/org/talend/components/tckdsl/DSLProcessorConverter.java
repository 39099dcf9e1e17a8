/*
 * Turns whatever an interpreter evaluation returned into a DSLProcessorResult of component
 * records. A null becomes a record with an empty schema, and a Record passes through unchanged. A
 * supported scalar is wrapped in a one-field record named "result", and any other type raises
 * DSLProcessorException. A Collection is flattened, recursively, into the result's record list and
 * leaves the single record unset, so isMultiRecordsOutput reports true. A separate static helper
 * maps MQL schema types onto record schema types.
 */
package org.talend.components.tckdsl;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
public class DSLProcessorConverter {

    public static final String FIELD_NAME = "result";

    /**
     * Exact-class whitelist. isPrimitiveType uses contains(getClass()), so subclasses never match,
     * and BigDecimal or ZonedDateTime values are rejected as invalid classes.
     */
    private static final Set<Class<?>> WRAPPER_TYPES = getWrapperTypes();

    private static Set<Class<?>> getWrapperTypes() {
        Set<Class<?>> types = new HashSet<>();
        types.add(Boolean.class);
        types.add(byte[].class);
        types.add(Integer.class);
        types.add(Long.class);
        types.add(Float.class);
        types.add(Double.class);
        types.add(String.class);
        types.add(OffsetDateTime.class);
        types.add(LocalDate.class);

        return types;
    }

    /**
     * True when the second class is the first or a subtype of it, e.g. (Collection.class,
     * ArrayList.class) gives true.
     */
    private static boolean canBeAssignedFrom(Class<?> from, Class<?> to) {
        return from.isAssignableFrom(to);
    }

    /**
     * Requires a non-null argument because it calls getClass; both converters test for null before
     * reaching this.
     */
    public static boolean isPrimitiveType(Object obj) {
        return WRAPPER_TYPES.contains(obj.getClass());
    }

    private static boolean isTCKRecord(Object obj) {
        return canBeAssignedFrom(Record.class, obj.getClass());
    }

    private static boolean isCollection(Object obj) {
        return canBeAssignedFrom(Collection.class, obj.getClass());
    }

    /**
     * The null test must come first, since every later check calls getClass. An empty collection
     * adds no records, so the result has a null outputRecord and an empty list.
     */
    public static DSLProcessorResult convertFromTqlInterpreter(Object obj, RecordBuilderFactory recordBuilderFactory) throws DSLProcessorException {
        DSLProcessorResult tqlResult = new DSLProcessorResult();
        if (obj == null) {
            tqlResult.setOutputRecord(createNullRecord(recordBuilderFactory));
        } else if (isTCKRecord(obj)) {
            tqlResult.setOutputRecord((Record) obj);
        } else if (isCollection(obj)) {
            tqlResult = convertCollection((Collection) obj, recordBuilderFactory, tqlResult);
        } else if (!isPrimitiveType(obj)){
            throw new DSLProcessorException(Messages.getMessage("DSLProcessorConverter.invalidClass", obj.getClass().getSimpleName()));
        } else {
            tqlResult.setOutputRecord(createPrimitiveRecord(obj, recordBuilderFactory));
        }

        return tqlResult;
    }

    /**
     * Fills the caller's result in place and returns that same object. Nested collections are
     * flattened depth-first, e.g. [1, [2, null]] adds three records in order: result=1, result=2,
     * then an empty-schema record.
     */
    private static DSLProcessorResult convertCollection(Collection<?> collection, RecordBuilderFactory recordBuilderFactory, DSLProcessorResult tqlResult) {
        for (Object obj : collection) {
            if (obj == null) {
                tqlResult.addOutputRecords(createNullRecord(recordBuilderFactory));
            } else if (isTCKRecord(obj)) {
                tqlResult.addOutputRecords((Record) obj);
            } else if (isCollection(obj)) {
                // The return value is ignored because tqlResult is already mutated.
                convertCollection((Collection) obj, recordBuilderFactory, tqlResult);
            } else if (!isPrimitiveType(obj)){
                throw new DSLProcessorException(Messages.getMessage("DSLProcessorConverter.invalidClass", obj.getClass().getSimpleName()));
            } else {
                tqlResult.addOutputRecords(createPrimitiveRecord(obj, recordBuilderFactory));

            }
        }

        return tqlResult;
    }

    /**
     * Picks the typed builder call from the runtime class. Every record it builds has exactly one
     * field, named FIELD_NAME.
     */
    private static Record createPrimitiveRecord(Object value, RecordBuilderFactory recordBuilderFactory) {
        Record.Builder builder = recordBuilderFactory.newRecordBuilder();
        if (value instanceof String) {
            builder.withString(FIELD_NAME, (String) value);
        } else if (value instanceof byte[]) {
            builder.withBytes(FIELD_NAME, (byte[]) value);
        } else if (value instanceof Integer) {
            builder.withInt(FIELD_NAME, (Integer) value);
        } else if (value instanceof Long) {
            builder.withLong(FIELD_NAME, (Long) value);
        } else if (value instanceof Float) {
            builder.withFloat(FIELD_NAME, (Float) value);
        } else if (value instanceof Double) {
            builder.withDouble(FIELD_NAME, (Double) value);
        } else if (value instanceof Boolean) {
            builder.withBoolean(FIELD_NAME, (Boolean) value);
        } else if (value instanceof OffsetDateTime) {
            // Keeps the same instant and offset, expressed as a ZonedDateTime.
            builder.withDateTime(FIELD_NAME, ((OffsetDateTime) value).toZonedDateTime());
        } else if (value instanceof LocalDate){
            // A LocalDate has no time or zone, so it is stored as midnight UTC at the start of
            // that day.
            builder.withDateTime(FIELD_NAME, Date.from(((LocalDate)value).atStartOfDay().toInstant(ZoneOffset.UTC)));
        } else {
            // Reached only if a type were in WRAPPER_TYPES without a branch here, because callers
            // filter with isPrimitiveType first.
            throw new DSLProcessorException(Messages.getMessage("DSLProcessorConverter.invalidPrimitiveValue", value));
        }

        return builder.build();
    }

    /**
     * Builds a RECORD schema with no entries, so a null value yields a record with no fields
     * rather than a null.
     */
    private static Record createNullRecord(RecordBuilderFactory recordBuilderFactory) {
        Schema recordSchema = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD).build();
        return recordBuilderFactory.newRecordBuilder(recordSchema).build();
    }

    /**
     * The mapping loses detail: ENUM maps to ARRAY, DATE and TIME map to DATETIME, DECIMAL maps to
     * DOUBLE, and any unlisted type maps to STRING. A null argument throws NullPointerException
     * from the enum switch.
     */
    public static Schema.Type mqlSchemaTypeToSchemaType(final MqlSchema.SchemaType mqlSchemaType) {
        switch (mqlSchemaType) {
            case RECORD:
                return Schema.Type.RECORD;
            case ARRAY:
            case ENUM:
                return Schema.Type.ARRAY;
            case BYTES:
                return Schema.Type.BYTES;
            case DATETIME:
            case DATE:
            case TIME:
                return Schema.Type.DATETIME;
            case INTEGER:
                return Schema.Type.INT;
            case LONG:
                return Schema.Type.LONG;
            case FLOAT:
                return Schema.Type.FLOAT;
            case DOUBLE:
            case DECIMAL:
                return Schema.Type.DOUBLE;
            case BOOLEAN:
                return Schema.Type.BOOLEAN;
            case STRING:
            default:
                return Schema.Type.STRING;
        }
    }

}
