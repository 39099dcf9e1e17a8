// Stand-in for the stream library's JSON writer supplier.
package org.talend.components.common.stream.output.json;

import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.components.common.stream.api.output.RecordWriterSupplier;
import org.talend.components.common.stream.api.output.TargetFinder;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.format.json.JsonConfiguration;

public class JsonWriterSupplier implements RecordWriterSupplier {

    @Override
    public RecordWriter getWriter(final TargetFinder target, final ContentFormat config) {
        if (!(config instanceof JsonConfiguration)) {
            throw new IllegalArgumentException("A JSON writer needs a JsonConfiguration, not " + config);
        }
        return new JsonRecordWriter(target);
    }
}
