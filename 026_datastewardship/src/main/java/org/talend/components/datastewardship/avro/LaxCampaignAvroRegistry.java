/*
 * Builds Avro schemas from campaign record fields in lenient mode, where only metadata fields keep
 * a typed schema and every custom column becomes a string. The private constructor registers two
 * inferrers: one turns a RecordField array into a record named "main", and the other maps any
 * single RecordField to a string. One shared instance is created on first use. Each field also
 * receives properties marking it locked, nullable, date-patterned and linked to its original name.
 */
package org.talend.components.datastewardship.avro;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.components.datastewardship.common.TdsUtils;
import org.talend.daikon.avro.AvroNamesValidationHelper;
import org.talend.daikon.avro.AvroRegistry;
import org.talend.daikon.avro.AvroUtils;
import org.talend.daikon.java8.SerializableFunction;
import org.talend.datastewardship.client.CampaignDetail.RecordField;

public class LaxCampaignAvroRegistry extends AvroRegistry {

    /**
     * Stays null until the first getInstance call and is reused afterwards.
     */
    private static LaxCampaignAvroRegistry instance;

    private LaxCampaignAvroRegistry() {

        registerSchemaInferrer(RecordField[].class, new SerializableFunction<RecordField[], Schema>() {

            private static final long serialVersionUID = 1L;

            @Override
            public Schema apply(RecordField[] t) {
                return inferSchemaTdsCampaignResult(t);

            }
        });

        // Every single field maps to string, whatever its declared type.
        registerSchemaInferrer(RecordField.class, new SerializableFunction<RecordField, Schema>() {

            private static final long serialVersionUID = 1L;

            @Override
            public Schema apply(RecordField t) {
                // schema result should be converted to string
                return AvroUtils._string();
            }
        });

    }

    public static LaxCampaignAvroRegistry getInstance() {
        // The first call constructs the registry and registers its inferrers, and later calls
        // return that same object.
        if (instance == null) {
            instance = new LaxCampaignAvroRegistry();
        }
        return instance;
    }

    private Schema inferSchemaTdsCampaignResult(RecordField[] in) {
        List<Field> fields = new ArrayList<Field>();
        for (RecordField field : in) {
            // The original name is kept because setName below renames the caller's RecordField in
            // place. The original then goes into talend.field.dbColumnName.
            String originalFieldName = field.getName();
            field.setName(AvroNamesValidationHelper.getAvroCompatibleName(field.getName()));
            Field avroField;
            // all the custom columns are string with no exceptions
            if (!TdsUtils.isMetadataField(field.getName())) {
                avroField = new Field(field.getName(), AvroUtils._string(), null, null);
                avroField.addProp("di.table.comment", field.getType());
            } else {
                avroField = new Field(field.getName(), TdsUtils.getFieldSchema(field.getType()), null, null);
            }
            // Read-only fields are marked both locked and generated.
            if (field.isReadonly()) {
                avroField.addProp("talend.isLocked", Boolean.TRUE.toString());
                avroField.addProp("talend.field.generated", Boolean.TRUE.toString());
            }
            // Mandatory fields get no nullable property at all, not a false value.
            if (!field.isMandatory()) { // set column as nullable
                avroField.addProp("di.column.isNullable", Boolean.TRUE.toString()); //$NON-NLS-1$
            }

            // define the date format as pattern
            if ("date".equals(field.getType())) {
                avroField.addProp("talend.field.pattern", "yyyy-MM-dd");
            }
            avroField.addProp("talend.field.dbColumnName", originalFieldName);
            fields.add(avroField);
        }

        // The record has no namespace or doc and is not an error type. Fields keep the order of
        // the input array.
        return Schema.createRecord("main", null, null, false, fields);
    }

}
