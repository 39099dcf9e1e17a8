/*
 * Jackson serializer that writes a Talend Record as a JSON object, one field per schema entry in
 * schema order.
 */
package org.talend.components.pinecone.service.configuration;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

public class RecordStdSerializer extends StdSerializer<Record> {

    public RecordStdSerializer() {
        super(Record.class);
    }

    @Override
    public void serialize(Record value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        for (Schema.Entry entry : value.getSchema().getEntries()) {
            Object object = value.get(Object.class, entry.getName());
            // Null values are skipped entirely rather than written as JSON null.
            if (object == null) {
                continue;
            }
            gen.writeFieldName(entry.getName());
            // writeObject lets the mapper pick the serializer, so nested records recurse through
            // this class.
            gen.writeObject(object);
        }
        gen.writeEndObject();
    }
}
