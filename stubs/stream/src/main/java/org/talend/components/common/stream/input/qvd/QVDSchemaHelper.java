// Stand-in for the stream library's QVDSchemaHelper: the record entry for a QVD field of a given Java type,
// plain (the value) or dual (a record of the number and its text).
package org.talend.components.common.stream.input.qvd;

import com.caltenor.libqvd.common.api.model.ConsolidatedType.JavaType;

import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.SchemaProperty;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class QVDSchemaHelper {

    public static final String DUAL_NUMBER = "number";

    public static final String DUAL_TEXT = "text";

    private final RecordBuilderFactory factory;

    public QVDSchemaHelper(final RecordBuilderFactory factory) {
        this.factory = factory;
    }

    public Schema.Entry buildColumnEntry(final JavaType type, final String name, final String originalName) {
        final Schema.Entry.Builder entry = factory.newEntryBuilder().withName(name).withRawName(originalName).withNullable(true);
        switch (type) {
        case INTEGER:
            return entry.withType(Schema.Type.INT).build();
        case DOUBLE:
            return entry.withType(Schema.Type.DOUBLE).build();
        case DATE:
            return entry.withType(Schema.Type.DATETIME).withLogicalType(SchemaProperty.LogicalType.DATE).build();
        case TIMESTAMP:
            return entry.withType(Schema.Type.DATETIME).withLogicalType(SchemaProperty.LogicalType.TIMESTAMP).build();
        default:
            return entry.withType(Schema.Type.STRING).build();
        }
    }

    /** Text fields have no number, so they stay plain; others become a record of the number and its text. */
    public Schema.Entry buildDualColumnEntry(final JavaType type, final String name, final String originalName) {
        if (type == JavaType.STRING) {
            return buildColumnEntry(type, name, originalName);
        }
        final Schema dual = factory.newSchemaBuilder(Schema.Type.RECORD)
                .withEntry(buildColumnEntry(type, DUAL_NUMBER, DUAL_NUMBER))
                .withEntry(buildColumnEntry(JavaType.STRING, DUAL_TEXT, DUAL_TEXT))
                .build();
        return factory.newEntryBuilder().withName(name).withRawName(originalName).withType(Schema.Type.RECORD).withNullable(true)
                .withElementSchema(dual).build();
    }
}
