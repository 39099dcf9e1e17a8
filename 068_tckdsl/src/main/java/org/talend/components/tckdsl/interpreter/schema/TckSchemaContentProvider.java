/*
 * Answers the MQL interpreter's questions about a Talend Schema: its kind, its fields with their
 * types, nullability and positions, and how its primitive types map to MQL types. Only records,
 * arrays and primitives are recognised; choice and enum queries answer false, zero or null, and
 * enum and map accessors throw. Field lookups scan the schema entries by name, and field schemas
 * are rebuilt from entry types and element schemas through the RecordBuilderFactory. Record names
 * are generated once per schema and remembered by this instance.
 */
package org.talend.components.tckdsl.interpreter.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.talend.components.tckdsl.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class TckSchemaContentProvider implements SchemaContentProvider<Schema> {

    private RecordBuilderFactory recordBuilderFactory;

    /**
     * Keyed by schema, so lookups rely on the Schema's equals and hashCode; equal schemas share
     * one generated name.
     */
    private Map<Schema, String> recordNames = new HashMap<Schema, String>();


    private static final String TCK_RECORD = "TCK_RECORD";
    
    public TckSchemaContentProvider(RecordBuilderFactory recordBuilderFactory) {
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @Override
    public boolean isRecord(Schema schema) {
        return schema != null && schema.getType() == Schema.Type.RECORD;
    }

    @Override
    public boolean isArray(Schema schema) {
        return schema != null && schema.getType() == Schema.Type.ARRAY;
    }

    @Override
    public boolean isChoice(Schema schema) {
        return false;
    }

    @Override
    public boolean isEnum(Schema schema) {
        return false;
    }

    @Override
    public boolean isPrimitive(Schema schema) {
        // DECIMAL is accepted here although TckSchemaBuilder builds MQL DECIMAL as DOUBLE; RECORD,
        // ARRAY and other types fall through to false. Unlike isRecord, a null schema is not
        // guarded.
        switch(schema.getType()) {
        case BOOLEAN:
        case BYTES:
        case STRING:
        case DOUBLE:
        case FLOAT:
        case INT:
        case LONG:
        case DECIMAL:
        case DATETIME:
            return true;
        }
        return false;
    }

    @Override
    public List<String> getFieldNames(Schema schema) {
        return schema.getEntries().stream().map(Schema.Entry::getName).collect(Collectors.toList());
    }
    
    protected Optional<Schema.Entry> findField(Schema schema, String name) {
        // Takes the first entry whose name matches exactly; the original field name is not
        // compared here.
        return schema.getEntries().stream().filter(e -> e.getName().equals(name)).findFirst();
    }
    
    @Override
    public Schema getFieldSchema(Schema schema, String name) {
        Optional<Schema.Entry> foundEntry = findField(schema, name);
        if (foundEntry.isPresent()) {
            Schema.Entry entry = foundEntry.get();
            // Mirrors how TckRecordSchemaBuilder.field stores element schemas, so a nested record
            // comes back as stored and an array is rebuilt around its item schema.
            switch(entry.getType()) {
            // If the field is a nested record, we obviously return it
            case RECORD: return entry.getElementSchema();
            // If the field is an array, we must return a complete array type with items being the entry nested schema
            case ARRAY:  return newSchemaBuilder(Schema.Type.ARRAY).withElementSchema(entry.getElementSchema()).build();
            // Primitive fields get a new schema carrying only the entry type.
            default: return newSchemaBuilder(entry.getType()).build();
            }
        }
        // An unknown name gives null, not an error.
        return null;
    }
    
    @Override
    public int getFieldIndex(Schema schema, String name) {
        List<Schema.Entry> fields = schema.getEntries();
        for (int i = 0 ; i < fields.size(); i++) {
            Schema.Entry field = fields.get(i);
            // Checks each entry in order against its original field name, then its name, so the
            // first entry matching either wins; no match gives -1.
            if ((field.getOriginalFieldName() != null && field.getOriginalFieldName().equals(name)) || 
                    (field.getName() != null && field.getName().equals(name))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getOriginalFieldName(Schema schema, String fieldName) {
        return null;
    }

    @Override
    public boolean isOptionalField(Schema schema, String name) {
        Optional<Schema.Entry> foundEntry = findField(schema, name);
        if (foundEntry.isPresent()) {
            Schema.Entry entry = foundEntry.get();
            return entry.isNullable();                
        }
        // A name that is not found counts as optional.
        return true;
    }

    @Override
    public Schema getElementType(Schema schema) {
        return schema.getElementSchema();
    }

    @Override
    public int getNbrOfAlternatives(Schema schema) {
        return 0;
    }

    @Override
    public Schema getAlternativeSchema(Schema schema, int i) {
        return null;
    }

    @Override
    public Schema getSymbolType(Schema schema) {
        return null;
    }

    @Override
    public List<String> getSymbols(Schema schema) {
        return null;
    }
    
    @Override
    public MqlSchema.SchemaType getPrimitiveType(Schema schema) {
        // INT maps to INTEGER and DECIMAL back to DECIMAL; RECORD, ARRAY and any other type reach
        // the throw.
        switch(schema.getType()) {
        case BOOLEAN: return MqlSchema.SchemaType.BOOLEAN;
        case BYTES: return MqlSchema.SchemaType.BYTES;
        case STRING: return MqlSchema.SchemaType.STRING;
        case DOUBLE: return MqlSchema.SchemaType.DOUBLE;
        case FLOAT: return MqlSchema.SchemaType.FLOAT;
        case INT: return MqlSchema.SchemaType.INTEGER;
        case LONG: return MqlSchema.SchemaType.LONG;
        case DECIMAL: return MqlSchema.SchemaType.DECIMAL;
        case DATETIME: return MqlSchema.SchemaType.DATETIME;
        }
        throw new MqlSchemaException(Messages.getMessage("TckSchemaContentProvider.notPrimitiveSchema", schema));
    }

    @Override
    public int getDecimalScale(Schema schema) {
        return 0;
    }
    
    private Schema.Builder newSchemaBuilder(org.talend.sdk.component.api.record.Schema.Type type) {
        return recordBuilderFactory.newSchemaBuilder(type);
    }

    @Override
    public Schema clean(Schema schema, MqlSchemaKind kind) {
        // Returned unchanged whatever the kind.
        return schema;
    }

    @Override
    public String getDsqlFieldName(Schema schema, String fieldname) {
        // Field names are used as given, with no renaming.
        return fieldname;
    }

    @Override
    public String getRecordName(Schema schema, boolean strict) {
        // Names follow order of first request: the first new schema gets TCK_RECORD_1, since the
        // map size is still 0 when the name is computed, the next TCK_RECORD_2; an equal schema
        // asked for again gets its stored name. strict is ignored.
        return recordNames.computeIfAbsent(schema, s -> TCK_RECORD + "_" + (recordNames.size()+1));
    }

    @Override
    public String getEnumName(Schema schema) {
        throw new MqlSchemaException(Messages.getMessage("TckSchemaBuilder.notSupportedEnum"));
    }

    @Override
    public Schema getMapEntrySchema(Schema schema) {
        throw new MqlSchemaException(Messages.getMessage("TckSchemaBuilder.notSupportedMap"));
    }

    @Override
    public Schema getValueType(Schema schema) {
        throw new MqlSchemaException(Messages.getMessage("TckSchemaBuilder.notSupportedMap"));
    }

    @Override
    public boolean isMap(Schema schema) {
        // Maps are never reported, in line with the map accessors above, which throw.
        return false;
    }

}
