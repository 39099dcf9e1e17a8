// Stand-in for the stream library's JSON writer: the records as one JSON array.
package org.talend.components.common.stream.output.json;

import java.io.IOException;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.components.common.stream.api.output.TargetFinder;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.sdk.component.api.record.Record;

public class JsonRecordWriter implements RecordWriter {

    private final TargetFinder target;

    private final RecordToJson toJson = new RecordToJson();

    private JsonGenerator generator;

    public JsonRecordWriter(final TargetFinder target) {
        this.target = target;
    }

    @Override
    public void init(final ContentFormat config) throws IOException {
        if (generator == null) {
            generator = Json.createGenerator(target.find());
            generator.writeStartArray();
        }
    }

    @Override
    public void add(final Record record) throws IOException {
        init(null);
        generator.write(toJson.fromRecord(record));
    }

    @Override
    public void flush() {
        if (generator != null) {
            generator.flush();
        }
    }

    @Override
    public void close() throws IOException {
        init(null);
        generator.writeEnd();
        generator.close();
    }
}
