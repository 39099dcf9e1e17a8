// Stand-in for the stream library's CSV reader supplier.
package org.talend.components.common.stream.input.csv;

import org.talend.components.common.stream.api.input.RecordReader;
import org.talend.components.common.stream.api.input.RecordReaderSupplier;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.format.csv.CSVConfiguration;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class CSVReaderSupplier implements RecordReaderSupplier {

    @Override
    public RecordReader getReader(final RecordBuilderFactory factory, final ContentFormat config) {
        if (!(config instanceof CSVConfiguration)) {
            throw new IllegalArgumentException("A CSV reader needs a CSVConfiguration, not " + config);
        }
        return new CSVRecordReader(factory, (CSVConfiguration) config);
    }
}
