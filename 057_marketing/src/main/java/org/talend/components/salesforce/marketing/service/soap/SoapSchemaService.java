/*
 * Builds record schemas through the injected RecordBuilderFactory. Four fixed schemas are defined:
 * one with no entries, one with an integer ID, one with four string fields (ID,
 * InteractionObjectID, StatusCode, StatusMessage), and one with NewID and NewObjectID. buildSchema
 * derives a schema from name and type-name pairs, mapping known SOAP type names to schema types
 * and everything else to STRING or string arrays. Every entry built here is nullable.
 */
package org.talend.components.salesforce.marketing.service.soap;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Service
public class SoapSchemaService extends BaseService {

    /**
     * Injected factory from which every schema and entry in this class is built.
     */
    @Service
    private RecordBuilderFactory factory;

    /**
     * Record schema with no entries at all.
     */
    public Schema buildEmptySchema() {
        return factory.newSchemaBuilder(Schema.Type.RECORD).build();
    }

    /**
     * Single nullable INT entry named ID.
     */
    public Schema buildUpdateSchema() {
        return factory.newSchemaBuilder(Schema.Type.RECORD)
        .withEntry(factory.newEntryBuilder()
                .withName("ID")
                .withType(Schema.Type.INT)
                .withNullable(true)
                .build())
        .build();
    }

    /**
     * Four nullable STRING entries; unlike buildUpdateSchema, ID is typed STRING here.
     */
    public Schema buildActionSchema() {
        return factory.newSchemaBuilder(Schema.Type.RECORD)
        .withEntry(factory.newEntryBuilder()
                .withName("ID")
                .withType(Schema.Type.STRING)
                .withNullable(true)
                .build())
        .withEntry(factory.newEntryBuilder()
                .withName("InteractionObjectID")
                .withType(Schema.Type.STRING)
                .withNullable(true)
                .build())
        .withEntry(factory.newEntryBuilder()
                .withName("StatusCode")
                .withType(Schema.Type.STRING)
                .withNullable(true)
                .build())
        .withEntry(factory.newEntryBuilder()
                .withName("StatusMessage")
                .withType(Schema.Type.STRING)
                .withNullable(true)
                .build())
        .build();
    }

    /**
     * NewID is typed INT and NewObjectID STRING, both nullable.
     */
    public Schema buildCreateSchema() {
        return  factory.newSchemaBuilder(Schema.Type.RECORD)
                .withEntry(factory.newEntryBuilder()
                    .withType(Schema.Type.INT)
                    .withName("NewID")
                    .withNullable(true)
                    .build())
                .withEntry(factory.newEntryBuilder()
                    .withType(Schema.Type.STRING)
                    .withName("NewObjectID")
                    .withNullable(true)
                    .build())
                .build();
    }

    /**
     * Builds a record schema from the properties of a SOAP type; unrecognized types are mapped to strings.
     *
     * @param retrievableProperties retrievable properties as pairs of name and type name
     */
    public Schema buildSchema(final List<Pair<String, String>> retrievableProperties) {
        // Entries are added in the order of the input list, so schema order follows property
        // order.
        final Schema.Builder builder = factory.newSchemaBuilder(Schema.Type.RECORD);

        for (final Pair<String, String> property : retrievableProperties) {
            final String type = property.getValue();
            final Schema.Entry.Builder entryBuilder = factory.newEntryBuilder()
                    .withName(property.getKey())
                    .withNullable(true);
            // A String switch throws NullPointerException on a null type name, so every pair must
            // carry a non-null type.
            switch (type) {
            // Both 16-bit and 32-bit integers map to INT; only Int64 becomes LONG.
            case "Int16":
            case "Int32":
                builder.withEntry(entryBuilder.withType(Schema.Type.INT).build());
                break;
            case "Int64":
                builder.withEntry(entryBuilder.withType(Schema.Type.LONG).build());
                break;
            case "String":
                builder.withEntry(entryBuilder.withType(Schema.Type.STRING).build());
                break;
            case "DateTime":
                builder.withEntry(entryBuilder.withType(Schema.Type.DATETIME).build());
                break;
            case "Boolean":
                builder.withEntry(entryBuilder.withType(Schema.Type.BOOLEAN).build());
                break;
            // Byte[] is matched before the generic array rule below, so it becomes BYTES rather
            // than an array of strings.
            case "Byte[]":
                builder.withEntry(entryBuilder.withType(Schema.Type.BYTES).build());
                break;
            default:
                // Any other name ending in "[]" becomes an ARRAY of STRING elements, whatever the
                // element type. For example, "Int32[]" yields string elements, not INT.
                if (type.endsWith("[]")) {
                    builder
                        .withEntry(entryBuilder
                                .withType(Schema.Type.ARRAY)
                                .withElementSchema(factory.newSchemaBuilder(Schema.Type.STRING).build())
                                .build());
                } else {
                    // All remaining names, including complex types, are typed STRING; the fallback
                    // is logged only at debug level.
                    log.debug("Complex or not recognized type recognize as Match type to JSON: {}", type);
                    builder.withEntry(entryBuilder.withType(Schema.Type.STRING).build());
                }
                break;
            }
        }
        return builder.build();
    }

}
