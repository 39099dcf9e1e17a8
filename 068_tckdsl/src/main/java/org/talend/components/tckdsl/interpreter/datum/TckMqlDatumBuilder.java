/*
 * Builds MQL interpreter datums whose values are Talend component-kit records and plain lists. The
 * interpreter asks this builder for single, record or array builders. The record builder turns
 * each field datum into a Java value through the context's datum adapter and writes it into a
 * Record.Builder. The array builder collects adapted values into a list. Both nested builders use
 * the outer factory and the shared getValue helper, which also widens numbers when the schema is a
 * choice containing numeric types.
 */
package org.talend.components.tckdsl.interpreter.datum;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.talend.components.tckdsl.DSLProcessorConverter;
import org.talend.components.tckdsl.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class TckMqlDatumBuilder implements MqlDatumBuilder {

    /**
     * Shared by every record builder created here, both for new records and for the per-field
     * schema entries.
     */
    private RecordBuilderFactory recordBuilderFactory;

    public TckMqlDatumBuilder(RecordBuilderFactory recordBuilderFactory) {
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @Override
    public MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, MqlInterpreterContext context) {
        return new SingleMqlDatum(context, value, mqlSchema);
    }

    @Override
    public ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema,
            MqlInterpreterContext context) {
        // Array schemas that MqlSchemaUtils reports as maps are rejected before any builder
        // exists, so map-shaped output is never produced by this class.
        if(MqlSchemaUtils.isMap(mqlSchema, true)) {
            throw new MqlDatumException(Messages.getMessage("TckMqlDatumBuilder.notSupportedMap"));
        }
        return new TckArrayBuilder(mqlSchema, context);
    }

    @Override
    public RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new TckRecordBuilder(mqlSchema, context);
    }

    /**
     * Converts the datum from its MQL form with the context's adapter, then widens numbers for
     * numeric choices. For example, a choice of INT and LONG holding Integer 5 yields Long 5.
     */
    private Object getValue(MqlInterpreterContext context, MqlDatum datum) {
        Object value = context.getDatumConfig().getDatumAdapter()
                .adaptFromMql(datum.getValue(), datum.getMqlSchema());
        // The instanceof check matters because a numeric choice can still carry a non-number (for
        // example a string member), which must pass through unchanged.
        if (isNumericChoice(datum) && value instanceof Number) {
            value = numericValue(datum.getMqlSchema().getChoiceTypes(), value);

        }
        return value;
    }

    /**
     * True only when the schema is a choice and at least one of its member types is numeric.
     */
    private boolean isNumericChoice(MqlDatum datum) {
        if (datum.getMqlSchema().getSchemaType().isChoice()) {
            List<MqlSchema> types = datum.getMqlSchema().getChoiceTypes();
            if (!types.stream().anyMatch(type -> type.getSchemaType().isNumeric())) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Widens the value to the widest numeric type present in the choice.
    private Number numericValue(final List<MqlSchema> choiceTypes, final Object value) {
        // Order matters: the widest type present wins. For example, a choice {INT, DECIMAL}
        // holding BigDecimal 1.5 becomes Double 1.5, not BigDecimal. With no LONG, FLOAT, DOUBLE
        // or DECIMAL member, the value is cast to Integer, so it is expected to be one already.
        if (hasType(choiceTypes, MqlSchema.SchemaType.DECIMAL) || hasType(choiceTypes, MqlSchema.SchemaType.DOUBLE)) {
            return doubleValue(value);
        }
        if (hasType(choiceTypes, MqlSchema.SchemaType.FLOAT)) {
            return floatValue(value);
        }
        if (hasType(choiceTypes, MqlSchema.SchemaType.LONG)) {
            return longValue(value);
        }
        return (Integer) value;
    }

    /**
     * Converts BigDecimal, Integer, Long and Float by their doubleValue. Any other number is cast
     * to Double.
     */
    private Double doubleValue(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).doubleValue();
        } else if (value instanceof Long) {
            return ((Long) value).doubleValue();
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return (Double) value;
    }

    /**
     * Integer and Long are converted; a large Long can lose precision as a float. Other numbers
     * are cast to Float.
     */
    private Float floatValue(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).floatValue();
        } else if (value instanceof Long) {
            return ((Long) value).floatValue();
        }
        return (Float) value;
    }

    /**
     * Only Integer is widened. Anything else is cast to Long.
     */
    private Long longValue(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return (Long) value;
    }

    private boolean hasType(List<MqlSchema> mqlSchemas, MqlSchema.SchemaType expectedType) {
        if (mqlSchemas.stream()
                .anyMatch(type -> type.getSchemaType() == expectedType)) {
            return true;
        }
        return false;
    }

    /**
     * Accumulates fields into one Record.Builder. build() wraps the finished record with the
     * record's MQL schema.
     */
    private class TckRecordBuilder implements MqlDatumBuilder.RecordDatumBuilder {

        private MqlInterpreterContext context;

        private Record.Builder recordBuilder;

        private MqlSchema mqlSchema;

        public TckRecordBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            this.mqlSchema = mqlSchema;
            // No schema is supplied up front. Each added field brings its own entry with name,
            // type and nullability.
            recordBuilder = recordBuilderFactory.newRecordBuilder(null);
        }

        @Override
        public RecordDatumBuilder addField(String name, MqlDatum datum, MqlSchemaField mqlSchemaField) {
            // Missing datums add nothing, so the field is absent from the record rather than set
            // to null.
            if (!MissingDatum.isMissingDatum(datum)) {
                Object value = getValue(context, datum);
                // Null values and primitive-like values go to addPrimitiveField. Records become
                // nested records, and collections become array entries. Any other non-primitive
                // value adds nothing to the record.
                if (!Objects.isNull(value) &&
                        !DSLProcessorConverter.isPrimitiveType(value)) {

                    if (value instanceof Record) {
                        recordBuilder.withRecord(name, (Record) value);
                    } else if (value instanceof Collection) {
                        // A collection value is assumed to come with an ArrayMqlSchema. Its item
                        // schema is converted to a component-kit Schema to serve as the array's
                        // element schema.
                        ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema)datum.getMqlSchema();
                        MqlSchema itemType = arrayMqlSchema.getItemSchema();
                        Schema elementSchema = (Schema) itemType.getSchema(Schema.class);
                        Schema.Entry.Builder entryBuilder = recordBuilderFactory.newEntryBuilder();
                        entryBuilder
                                .withName(name)
                                .withType(Schema.Type.ARRAY)
                                .withNullable(true)
                                .withElementSchema(elementSchema);
                        Schema.Entry entry = entryBuilder.build();
                        recordBuilder.withArray(entry,  (Collection)value);
                    }
                } else {
                    addPrimitiveField(name, datum, value);
                }
            }
            return this;
        }

        /**
         * Chooses the entry type from the value's Java class, and every entry is nullable.
         * OffsetDateTime keeps its offset as a ZonedDateTime. LocalDate becomes a Date at midnight
         * UTC.
         */
        private void addPrimitiveField(String name, MqlDatum datum, Object value) {
            Schema.Entry.Builder entryBuilder = recordBuilderFactory.newEntryBuilder();
            entryBuilder.withName(name).withNullable(true);

            if (value instanceof String) {
                entryBuilder.withType(Schema.Type.STRING);
                recordBuilder.withString(entryBuilder.build(), (String) value);
            } else if (value instanceof byte[]) {
                entryBuilder.withType(Schema.Type.BYTES);
                recordBuilder.withBytes(entryBuilder.build(), (byte[]) value);
            } else if (value instanceof OffsetDateTime) {
                entryBuilder.withType(Schema.Type.DATETIME);
                OffsetDateTime offsetDateTime = (OffsetDateTime) value;
                recordBuilder.withDateTime(entryBuilder.build(), offsetDateTime.toZonedDateTime());
            } else if (value instanceof LocalDate) {
                entryBuilder.withType(Schema.Type.DATETIME);
                LocalDate localDate = (LocalDate) value;
                recordBuilder.withDateTime(entryBuilder.build(), Date.from(localDate.atStartOfDay().toInstant(ZoneOffset.UTC)));
            } else if (value instanceof Integer) {
                entryBuilder.withType(Schema.Type.INT);
                recordBuilder.withInt(entryBuilder.build(), (Integer) value);
            } else if (value instanceof Long) {
                entryBuilder.withType(Schema.Type.LONG);
                recordBuilder.withLong(entryBuilder.build(), (Long) value);
            } else if (value instanceof Float) {
                entryBuilder.withType(Schema.Type.FLOAT);
                recordBuilder.withFloat(entryBuilder.build(), (Float) value);
            } else if (value instanceof Double) {
                entryBuilder.withType(Schema.Type.DOUBLE);
                recordBuilder.withDouble(entryBuilder.build(), (Double) value);
            } else if (value instanceof Boolean) {
                entryBuilder.withType(Schema.Type.BOOLEAN);
                recordBuilder.withBoolean(entryBuilder.build(), (Boolean) value);
            } else {
                Schema.Type schemaType = DSLProcessorConverter.mqlSchemaTypeToSchemaType(datum.getMqlSchema().getSchemaType());
                entryBuilder.withType(schemaType);
                // A DATETIME entry is written through withDateTime, so a non-null value here must
                // be a ZonedDateTime.
                if (Schema.Type.DATETIME == schemaType) {
                    recordBuilder.withDateTime(entryBuilder.build(), (ZonedDateTime) value);
                } else {
                    recordBuilder.with(entryBuilder.build(), value);
                }
            }
        }

        @Override
        public MqlDatum build() {
            // Builds the record from all fields added so far and wraps it with the MQL schema
            // given at construction.
            Record input = recordBuilder.build();
            return new SingleMqlDatum(context, input, mqlSchema);
        }
    }

    /**
     * Collects adapted item values into a list, which build() wraps as the array datum's value.
     */
    private class TckArrayBuilder implements MqlDatumBuilder.ArrayMapDatumBuilder {

        private MqlInterpreterContext context;

        private List<Object> array;

        private MqlSchema mqlSchema;

        public TckArrayBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            this.mqlSchema = mqlSchema;

            array = new ArrayList<>();
        }


        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            // Goes through getValue, so numeric-choice widening applies to each item individually.
            array.add(getValue(context, item));
            return this;
        }

        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            // Each element is adapted with this builder's array schema, not the items datum's
            // schema, and gets no numeric widening. A non-collection value raises
            // MqlDatumException.
            if (items.getValue() instanceof Collection<?>) {
                Collection<?> collection = (Collection<?>) items.getValue();
                for(Object value : collection) {
                    array.add(context.getDatumConfig().getDatumAdapter().adaptFromMql(value, mqlSchema));
                }
            } else {
                throw new MqlDatumException(Messages.getMessage("TckMqlDatumBuilder.itemNotCollection", items.getValue()));
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            // Wraps the list held by this builder together with the array schema given at
            // construction.
            return new SingleMqlDatum(context, array, mqlSchema);
        }
    }
}
