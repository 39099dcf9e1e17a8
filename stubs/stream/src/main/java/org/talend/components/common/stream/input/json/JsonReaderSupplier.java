// Stand-in for the stream library's JSON reader supplier.
package org.talend.components.common.stream.input.json;

import org.talend.components.common.stream.api.input.RecordReader;
import org.talend.components.common.stream.api.input.RecordReaderSupplier;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.format.json.JsonConfiguration;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class JsonReaderSupplier implements RecordReaderSupplier {

    @Override
    public RecordReader getReader(final RecordBuilderFactory factory, final ContentFormat config) {
        if (!(config instanceof JsonConfiguration)) {
            throw new IllegalArgumentException("A JSON reader needs a JsonConfiguration, not " + config);
        }
        return new JsonRecordReader(factory, (JsonConfiguration) config);
    }
}
