// Stand-in for the stream library's RecordWriterSupplier: makes the writer of one format.
package org.talend.components.common.stream.api.output;

import org.talend.components.common.stream.format.ContentFormat;

public interface RecordWriterSupplier {

    RecordWriter getWriter(TargetFinder target, ContentFormat config);
}
