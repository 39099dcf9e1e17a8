// Stand-in for the stream library's CSV writer supplier.
package org.talend.components.common.stream.output.csv;

import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.components.common.stream.api.output.RecordWriterSupplier;
import org.talend.components.common.stream.api.output.TargetFinder;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.format.csv.CSVConfiguration;

public class CSVWriterSupplier implements RecordWriterSupplier {

    @Override
    public RecordWriter getWriter(final TargetFinder target, final ContentFormat config) {
        if (!(config instanceof CSVConfiguration)) {
            throw new IllegalArgumentException("A CSV writer needs a CSVConfiguration, not " + config);
        }
        return new CSVRecordWriter(target, (CSVConfiguration) config);
    }
}
