/*
 * Builds Avro schemas from campaign record fields in strict mode, where every field, custom or
 * metadata, gets the typed schema that TdsUtils.getFieldSchema returns for its declared type. It
 * has the same lazily created shared instance and the same two inferrers as the lenient registry,
 * but a single RecordField also gets its typed schema. Field properties match the lenient form,
 * except that the date pattern depends on the built field rather than the type string.
 */
package org.talend.components.datastewardship.avro;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.components.datastewardship.common.TdsUtils;
import org.talend.daikon.avro.AvroNamesValidationHelper;
import org.talend.daikon.avro.AvroRegistry;
import org.talend.daikon.java8.SerializableFunction;
import org.talend.datastewardship.client.CampaignDetail.RecordField;

public class StrictCampaignAvroRegistry extends AvroRegistry {

    /**
     * Created lazily by getInstance and shared by all later callers.
     */
    private static StrictCampaignAvroRegistry instance;

    private StrictCampaignAvroRegistry() {

        registerSchemaInferrer(RecordField[].class, new SerializableFunction<RecordField[], Schema>() {

            private static final long serialVersionUID = 1L;

            @Override
            public Schema apply(RecordField[] t) {
                return inferSchemaTdsCampaignResult(t);

            }
        });

        registerSchemaInferrer(RecordField.class, new SerializableFunction<RecordField, Schema>() {

            private static final long serialVersionUID = 1L;

            @Override
            public Schema apply(RecordField t) {
                // Unlike the lenient registry, a lone field keeps its typed schema instead of
                // string.
                return TdsUtils.getFieldSchema(t.getType());
            }
        });

    }

    public static StrictCampaignAvroRegistry getInstance() {
        // The first call builds the registry, and every later call returns that same instance.
        if (instance == null) {
            instance = new StrictCampaignAvroRegistry();
        }
        return instance;
    }

    private Schema inferSchemaTdsCampaignResult(RecordField[] in) {
        List<Field> fields = new ArrayList<Field>();
        for (RecordField field : in) {
            // Saved before setName renames the input RecordField in place, then stored as
            // talend.field.dbColumnName.
            String originalFieldName = field.getName();
            field.setName(AvroNamesValidationHelper.getAvroCompatibleName(field.getName()));
            // The schema is typed for all fields. Only non-metadata fields also record their
            // declared type in di.table.comment.
            Field avroField = new Field(field.getName(), TdsUtils.getFieldSchema(field.getType()), null, null);
            if (!TdsUtils.isMetadataField(field.getName())) {
                avroField.addProp("di.table.comment", field.getType());
            }
            // Read-only fields are flagged as both locked and generated.
            if (field.isReadonly()) {
                avroField.addProp("talend.isLocked", Boolean.TRUE.toString());
                avroField.addProp("talend.field.generated", Boolean.TRUE.toString());
            }

            // Only optional fields get the nullable property.
            if (!field.isMandatory()) { // set column as nullable
                avroField.addProp("di.column.isNullable", Boolean.TRUE.toString()); //$NON-NLS-1$
            }

            // define the date format as pattern
            if (TdsUtils.isDateType(avroField)) {
                avroField.addProp("talend.field.pattern", "yyyy-MM-dd");
            }
            avroField.addProp("talend.field.dbColumnName", originalFieldName);
            fields.add(avroField);
        }

        // The record is named "main", with no namespace or doc, and is not an error record.
        return Schema.createRecord("main", null, null, false, fields);
    }

}
