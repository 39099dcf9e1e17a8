/*
 * Turns MQL schema-construction calls into Talend component kit Schema objects through the
 * RecordBuilderFactory. Record, array, choice and enumeration requests each get a fresh inner
 * builder that gathers parts and yields a Schema on build, while primitives are mapped type by
 * type. Maps are rejected at once, and enumerations are rejected as soon as any of their builder
 * methods is called, both with MqlSchemaException. The inner builders are non-static so they share
 * the outer factory.
 */
package org.talend.components.tckdsl.interpreter.schema;

import java.util.HashSet;
import java.util.Set;

import org.talend.components.tckdsl.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class TckSchemaBuilder implements SchemaBuilder<Schema> {
    private RecordBuilderFactory recordBuilderFactory;

    public TckSchemaBuilder(RecordBuilderFactory recordBuilderFactory) {
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @Override
    public RecordSchemaBuilder<Schema> record(String name) {
        return new TckRecordSchemaBuilder();
    }

    @Override
    public ArraySchemaBuilder<Schema> array() {
        return new TckArraySchemaBuilder();
    }

    @Override
    public ChoiceSchemaBuilder<Schema> choice() {
        return new TckChoiceSchemaBuilder();
    }

    @Override
    public EnumSchemaBuilder<Schema> enumeration(String name) {
        return new TckEnumSchemaBuilder();
    }

    @Override
    public Schema primitive(PrimitiveMqlSchema primitiveMqlSchema) {
        // Builds a schema holding only the mapped type, e.g. an MQL LONG yields a Schema of type
        // LONG.
        return recordBuilderFactory.newSchemaBuilder(getTckSchemaType(primitiveMqlSchema.getSchemaType())).build();
    }

    /**
     * Several MQL types collapse: DATE and DATETIME both become DATETIME, DECIMAL and DOUBLE both
     * become DOUBLE. Any other MQL type, such as a record or array kind, reaches the throw.
     */
    private org.talend.sdk.component.api.record.Schema.Type getTckSchemaType(MqlSchema.SchemaType type) {
        switch (type) {
        case BOOLEAN: return org.talend.sdk.component.api.record.Schema.Type.BOOLEAN;
        case BYTES: return org.talend.sdk.component.api.record.Schema.Type.BYTES;
        case DATETIME:
        case DATE: return org.talend.sdk.component.api.record.Schema.Type.DATETIME;
        case DECIMAL:
        case DOUBLE: return org.talend.sdk.component.api.record.Schema.Type.DOUBLE;
        case FLOAT: return org.talend.sdk.component.api.record.Schema.Type.FLOAT;
        case INTEGER: return org.talend.sdk.component.api.record.Schema.Type.INT;
        case LONG: return org.talend.sdk.component.api.record.Schema.Type.LONG;
        case STRING: return org.talend.sdk.component.api.record.Schema.Type.STRING;
        default: throw new MqlSchemaException(Messages.getMessage("TckSchemaBuilder.invalidSchemaType", type));
        }
    }

    @Override
    public MapSchemaBuilder<Schema> map() {
        throw new MqlSchemaException(Messages.getMessage("TckSchemaBuilder.notSupportedMap"));
    }

    /**
     * Adds entries to one RECORD schema builder in the order field is called.
     */
    private class TckRecordSchemaBuilder implements RecordSchemaBuilder<Schema> {

        private Schema.Builder tckRecordBuilder;

        public TckRecordSchemaBuilder() {
            tckRecordBuilder = recordBuilderFactory.newSchemaBuilder(org.talend.sdk.component.api.record.Schema.Type.RECORD);
        }

        @Override
        public RecordSchemaBuilder<Schema> field(int index, String name, String originalName, Schema schema, boolean optional) {
            org.talend.sdk.component.api.record.Schema.Type fieldType = schema.getType();
            org.talend.sdk.component.api.record.Schema.Entry.Builder entryBuilder = recordBuilderFactory.newEntryBuilder()
                    .withName(name) 
                    .withNullable(optional) // optional / nullable
                    .withType(fieldType);
            // Structured entries need an element schema: a record entry keeps the whole nested
            // schema, an array entry keeps just the item schema, so the entry type ARRAY plus its
            // element schema describe the array. Primitive entries get none.
            org.talend.sdk.component.api.record.Schema elementSchema = null;
            switch(fieldType) {
                case RECORD: elementSchema = schema; break;
                case ARRAY: elementSchema = schema.getElementSchema(); break;
                default: break;
            }
            if (elementSchema != null) {
                entryBuilder = entryBuilder.withElementSchema(elementSchema);
            }
            Schema.Entry entry = entryBuilder.build();
            tckRecordBuilder.withEntry(entry);
            return this;
        }

        @Override
        public Schema build() {
            return tckRecordBuilder.build();
        }

    }
    
    /**
     * Wraps one ARRAY schema builder; items supplies the element schema that build will carry.
     */
    private class TckArraySchemaBuilder implements ArraySchemaBuilder<Schema> {

        private Schema.Builder tckArrayBuilder;

        public TckArraySchemaBuilder() {
            tckArrayBuilder = recordBuilderFactory.newSchemaBuilder(org.talend.sdk.component.api.record.Schema.Type.ARRAY);
        }

        @Override
        public ArraySchemaBuilder<Schema> items(Schema schema) {
            tckArrayBuilder.withElementSchema(schema);
            return this;
        }

        @Override
        public Schema build() {
            return tckArrayBuilder.build();
        }

    }
    
    /**
     * Collapses a union of alternatives into one primitive type, because the resulting Schema has
     * no union form.
     */
    private class TckChoiceSchemaBuilder  implements ChoiceSchemaBuilder<Schema> {

        /**
         * Records every type added; only the numeric members are consulted in build.
         */
        private Set<Schema.Type> primitiveTypes = new HashSet<>();
        
        private boolean numericPresented = false;
        
        private boolean byteStringPresented = false;

        public TckChoiceSchemaBuilder() {
        }
        
        @Override
        public ChoiceSchemaBuilder<Schema> addType(Schema schema) {
            // Types that are neither numeric nor bytes/string, such as BOOLEAN, set no flag but
            // still go into the set.
            Schema.Type schemaType = schema.getType();
            if (isNumeric(schemaType)) {
                numericPresented = true;
            } else if (isBytesString(schemaType)) {
                byteStringPresented = true;
            }
            primitiveTypes.add(schemaType);
            return this;
        }

        @Override
        public Schema build() {
            // Worked cases: {STRING, BYTES} gives STRING; {INT, LONG} gives LONG; {INT, FLOAT,
            // DOUBLE} gives DOUBLE, the widest present in the order DOUBLE, FLOAT, LONG, INT.
            // Numbers mixed with strings or bytes, a choice of only other types like BOOLEAN, and
            // an empty choice all throw. A BOOLEAN beside strings or numbers is not reflected in
            // the result.
            if (byteStringPresented && !numericPresented) {
                return recordBuilderFactory.newSchemaBuilder(Schema.Type.STRING).build();
            } else if (numericPresented && !byteStringPresented) {
                if (primitiveTypes.contains(Schema.Type.DOUBLE)) {
                    return recordBuilderFactory.newSchemaBuilder(Schema.Type.DOUBLE).build();
                } else if (primitiveTypes.contains(Schema.Type.FLOAT)) {
                    return recordBuilderFactory.newSchemaBuilder(Schema.Type.FLOAT).build();
                } else if (primitiveTypes.contains(Schema.Type.LONG)) {
                    return recordBuilderFactory.newSchemaBuilder(Schema.Type.LONG).build();
                }
                // Reached only when INT is the sole numeric type present.
                return recordBuilderFactory.newSchemaBuilder(Schema.Type.INT).build();
            } else {
                throw new MqlSchemaException(Messages.getMessage("TckSchemaBuilder.notSupportedChoiceWithMix"));
            }
        }

        private boolean isNumeric(Schema.Type type) {
            return type == Schema.Type.DOUBLE || type == Schema.Type.FLOAT || type == Schema.Type.INT || type == Schema.Type.LONG;
        }

        private boolean isBytesString(Schema.Type type) {
            return type == Schema.Type.BYTES || type == Schema.Type.STRING;
        }

    }

    /**
     * Every method throws, so an enumeration can be requested but never filled or built.
     */
    private class TckEnumSchemaBuilder implements EnumSchemaBuilder<Schema> {

        @Override
        public EnumSchemaBuilder<Schema> symbolType(Schema schema) {
            throw new MqlSchemaException(Messages.getMessage("TckSchemaBuilder.notSupportedEnum"));
        }

        @Override
        public EnumSchemaBuilder<Schema> symbol(String symbol) {
            throw new MqlSchemaException(Messages.getMessage("TckSchemaBuilder.notSupportedEnum"));
        }

        @Override
        public Schema build() {
            throw new MqlSchemaException(Messages.getMessage("TckSchemaBuilder.notSupportedEnum"));
        }

    }
}
