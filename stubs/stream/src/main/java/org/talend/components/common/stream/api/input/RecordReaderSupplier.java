// Stand-in for the stream library's RecordReaderSupplier: makes the reader of one format.
package org.talend.components.common.stream.api.input;

import org.talend.components.common.stream.format.ContentFormat;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public interface RecordReaderSupplier {

    RecordReader getReader(RecordBuilderFactory factory, ContentFormat config);
}
