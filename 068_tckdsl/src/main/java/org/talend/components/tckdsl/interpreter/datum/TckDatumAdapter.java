/*
 * Lets the MQL interpreter read component data. Records are Record instances whose fields are read
 * by the type of their schema entry, and arrays are Java Collections. Schemas are always derived
 * from the values themselves and never from an MQL schema, using the record builder factory given
 * at construction. adaptToMql unwraps Optionals and turns ZonedDateTime into OffsetDateTime on the
 * way in, while adaptFromMql turns BigDecimal into double on the way out. Map and choice
 * operations are not supported and throw MqlDatumException.
 */
package org.talend.components.tckdsl.interpreter.datum;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.talend.components.tckdsl.Messages;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class TckDatumAdapter implements DatumAdapter {

    private RecordBuilderFactory recordBuilderFactory;

    /**
     * Resolved once when the class loads and shared by every unsupported operation.
     */
    private static final String NOT_SUPPORTED_METHOD_MSG = Messages.getMessage("TckSchemaBuilder.notSupportedMethod");

    protected TckDatumAdapter(RecordBuilderFactory recordBuilderFactory) {
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @Override
    public boolean hasSchema(Object value) {
        // Only a Record can lack a schema. Any other value reports true because getSchema derives
        // one from the value on demand.
        if (this.isRecord(value)) {
            return null != ((Record) value).getSchema();
        } else {
            return true;
        }
    }

    @Override
    public <S> S getSchema(Object value, Class<S> schemaClass) {
        // schemaClass is not consulted, and the unchecked cast always hands back a component
        // Schema.
        return (S) getSchema(value);
    }

    /**
     * Records supply their own schema. A collection gets an ARRAY schema whose element schema is
     * derived from its first element only, recursively, so [1, "a"] becomes an array of INT. An
     * empty collection becomes an array of STRING. A null first element reaches getPrimitiveSchema
     * and throws MqlDatumException.
     */
    private Schema getSchema(Object value) {
        if (this.isRecord(value)) {
            Record input = (Record) value;
            return input.getSchema();
        }
        else if (this.isArray(value)) {
            List<?> array = this.getArrayAsList(value);
            Schema.Builder arrayBuilder = recordBuilderFactory.newSchemaBuilder(Schema.Type.ARRAY);
            if (array.isEmpty()) {
                // Assume array is of type String when it is empty.
                Schema itemSchema = recordBuilderFactory.newSchemaBuilder(Schema.Type.STRING).build();
                return arrayBuilder.withElementSchema(itemSchema).build();
            } else {
                Schema itemSchema = getSchema(array.get(0));
                return arrayBuilder.withElementSchema(itemSchema).build();
            }
        }
        else {
            return getPrimitiveSchema(value);
        }
    }

    /**
     * Chooses the schema type from the runtime class. OffsetDateTime, LocalDate and ZonedDateTime
     * all map to DATETIME, and BigDecimal maps to DECIMAL. Any other class, e.g. Short, Character
     * or null, throws MqlDatumException.
     */
    private Schema getPrimitiveSchema(Object value) {
        if (value instanceof String) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.STRING).build();
        } else if (value instanceof byte[]) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.BYTES).build();
        } else if (value instanceof Integer) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.INT).build();
        } else if (value instanceof Long) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.LONG).build();
        } else if (value instanceof Float) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.FLOAT).build();
        } else if (value instanceof Double) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.DOUBLE).build();
        } else if (value instanceof Boolean) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.BOOLEAN).build();
        } else if (value instanceof OffsetDateTime || value instanceof LocalDate || value instanceof ZonedDateTime) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.DATETIME).build();
        } else if (value instanceof BigDecimal) {
            return recordBuilderFactory.newSchemaBuilder(Schema.Type.DECIMAL).build();
        }

        throw new MqlDatumException(Messages.getMessage("TckDatumAdapter.notSupportedType", value));
    }

    @Override
    public boolean hasMqlSchema(Object o) {
        // We always build a schema from value and not take from a MQL schema field.
        return false;
    }

    /**
     * Returns null, consistent with hasMqlSchema reporting false for every value.
     */
    @Override
    public MqlSchema getMqlSchema(Object o) {
        return null;
    }

    @Override
    public boolean isRecord(Object value) {
        return value instanceof Record;
    }

    /**
     * Finds the schema entry by name, then reads the value through the typed optional getter, so
     * an absent value comes back as null rather than an error. Primitive optionals are boxed. A
     * Record that has no entry with that name reaches the same notRecord exception as a non-record
     * value.
     */
    @Override
    public Object getRecordFieldValue(Object value, String fieldName) throws MqlDatumException {
        if (value instanceof Record) {
            Record tckRecord = (Record) value;
            Schema tckSchema = tckRecord.getSchema();

            List<Schema.Entry> entries = tckSchema.getEntries();
            Schema.Entry fieldEntry = getFieldEntryByFieldName(entries, fieldName);

            if (fieldEntry != null) {
                switch(fieldEntry.getType()) {
                    case BOOLEAN:
                        Optional<Boolean> optionalBoolean = tckRecord.getOptionalBoolean(fieldName);
                        return optionalBoolean.orElse(null);
                    case BYTES:
                        Optional<byte[]> optionalBytes = tckRecord.getOptionalBytes(fieldName);
                        return optionalBytes.orElse(null);
                    case DATETIME:
                        Optional<ZonedDateTime> optionalDateTime = tckRecord.getOptionalDateTime(fieldName);
                        return optionalDateTime.orElse(null);
                    case DECIMAL:
                        Optional<BigDecimal> optionalDeciaml = tckRecord.getOptionalDecimal(fieldName);
                        return optionalDeciaml.orElse(null);
                    case DOUBLE:
                        OptionalDouble optionalDouble = tckRecord.getOptionalDouble(fieldName);
                        return optionalDouble.isPresent() ? optionalDouble.getAsDouble() : null;
                    case FLOAT:
                        OptionalDouble optionalFloat = tckRecord.getOptionalFloat(fieldName);
                        // The float getter yields an OptionalDouble, so a FLOAT field comes back
                        // as a Double, e.g. 1.5f gives 1.5d.
                        return optionalFloat.isPresent() ? optionalFloat.getAsDouble() : null;
                    case INT:
                        OptionalInt optionalInt = tckRecord.getOptionalInt(fieldName);
                        return optionalInt.isPresent() ? optionalInt.getAsInt() : null;
                    case LONG:
                        OptionalLong optionalLong = tckRecord.getOptionalLong(fieldName);
                        return optionalLong.isPresent() ? optionalLong.getAsLong() : null;
                    case STRING:
                        Optional<String> optionalString = tckRecord.getOptionalString(fieldName);
                        return optionalString.orElse(null);
                    case RECORD:
                        Optional<Record> optionalRecord = tckRecord.getOptionalRecord(fieldName);
                        return optionalRecord.orElse(null);
                    case ARRAY:
                        // Array fields need the element schema to pick the element class, so they
                        // are read in a separate method.
                        return getRecordFieldValueForArray(fieldEntry, fieldName, tckRecord);
                    default:
                        // Any entry type not listed above is reported as an unknown path.
                        throw new MqlUnknownPathException(Messages.getMessage("TckDatumAdapter.unknownRecordField", fieldName));
                }
            }
        }

        throw new MqlDatumException(Messages.getMessage("TckDatumAdapter.notRecord", value));
    }

    /**
     * Linear scan that returns the first entry whose name matches exactly, case-sensitively, or
     * null when none does.
     */
    private Schema.Entry getFieldEntryByFieldName(List<Schema.Entry> entries, String name) {
        for(Schema.Entry entry : entries) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Maps the element schema type to the class passed to getOptionalArray. DATETIME elements are
     * read as Temporal, and nested arrays are read as raw Collection.
     */
    private Object getRecordFieldValueForArray(Schema.Entry fieldEntry, String fieldName, Record tckRecord) {
        Schema elementSchema = fieldEntry.getElementSchema();

        switch (elementSchema.getType()) {
            case BOOLEAN:
                return getArrayOf(Boolean.class, fieldName, tckRecord);
            case BYTES:
                return getArrayOf(byte[].class, fieldName, tckRecord);
            case DATETIME:
                return getArrayOf(Temporal.class, fieldName, tckRecord);
            case DECIMAL:
                return getArrayOf(BigDecimal.class, fieldName, tckRecord);
            case DOUBLE:
                return getArrayOf(Double.class, fieldName, tckRecord);
            case FLOAT:
                return getArrayOf(Float.class, fieldName, tckRecord);
            case INT:
                return getArrayOf(Integer.class, fieldName, tckRecord);
            case LONG:
                return getArrayOf(Long.class, fieldName, tckRecord);
            case STRING:
                return getArrayOf(String.class, fieldName, tckRecord);
            case RECORD:
                return getArrayOf(Record.class, fieldName, tckRecord);
            case ARRAY:
                return getArrayOf(Collection.class, fieldName, tckRecord);
            default:
                throw new MqlUnknownPathException(Messages.getMessage("TckDatumAdapter.unknownRecordField", fieldName));
        }
    }

    /**
     * An absent array comes back as null, not as an empty collection.
     */
    protected <T> Collection<T> getArrayOf(Class<T> clazz, String fieldName, Record tckRecord) {
        Optional<Collection<T>> optionalArray = tckRecord.getOptionalArray(clazz, fieldName);
        return optionalArray.isPresent() ? optionalArray.get() : null;
    }

    @Override
    public boolean isArray(Object value) {
        return value instanceof Collection;
    }

    @Override
    public boolean isEmptyArray(Object value) {
        // This method, getArrayAsList and getArraySize all go through getAsCollection, so a
        // non-collection value throws MqlDatumException.
        return getAsCollection(value).isEmpty();
    }

    @Override
    public List<?> getArrayAsList(Object array) throws MqlDatumException {
        // Copies into a new ArrayList, so changes to the returned list do not reach the source
        // collection.
        return new ArrayList<>(getAsCollection(array));
    }

    @Override
    public int getArraySize(Object value) {
        return getAsCollection(value).size();
    }

    @Override
    public Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException {
        // Unwrapped with get(), so an empty Optional throws NoSuchElementException. A wrapped
        // ZonedDateTime is converted like a bare one.
        if (value instanceof Optional) {
            Object optionalValue = ((Optional) value).get();

            if (optionalValue instanceof ZonedDateTime) {
                return ((ZonedDateTime)optionalValue).toOffsetDateTime();
            }

            return optionalValue;
        } else if (value instanceof ZonedDateTime) {
            // Keeps the instant and offset but drops the zone id. mqlSchema and strict are not
            // used here or in adaptFromMql.
            return ((ZonedDateTime)value).toOffsetDateTime();
        }
        return value;
    }

    @Override
    public Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException {
        // Decimal values are handed back as DOUBLE.
        if (value instanceof BigDecimal) {
            // Values outside double precision are rounded, e.g. 12.50 becomes 12.5. Every other
            // value is returned unchanged.
            return ((BigDecimal)value).doubleValue();
        }

        return value;
    }

    protected Collection<?> getAsCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection) value;
        }

        // The message uses the value's class name, so the value must be non-null here.
        throw new MqlDatumException(Messages.getMessage("TckDatumAdapter.notCollection", value.getClass().getName()));
    }

    @Override
    public Object getMapEntries(Object o, ArrayMqlSchema arrayMqlSchema) {
        // Map access is unsupported, consistent with isMap reporting false for every value.
        throw new MqlDatumException(NOT_SUPPORTED_METHOD_MSG);
    }

    @Override
    public Object getMapValue(Object o, String s) throws MqlDatumException {
        throw new MqlDatumException(NOT_SUPPORTED_METHOD_MSG);
    }

    @Override
    public boolean isMap(Object o) {
        return false;
    }

    @Override
    public Object getMatchedAlternativeValue(ChoiceMqlSchema choiceMqlSchema, int index, Object o) {
        // Choice schemas are unsupported, so both choice methods throw the shared message.
        throw new MqlDatumException(NOT_SUPPORTED_METHOD_MSG);
    }

    @Override
    public int resolveChoice(ChoiceMqlSchema choiceMqlSchema, Object o) {
        throw new MqlDatumException(NOT_SUPPORTED_METHOD_MSG);
    }

}
