// Stand-in for the stream library's RecordReader: reads records of one format from a stream.
package org.talend.components.common.stream.api.input;

import java.io.InputStream;
import java.util.Iterator;

import org.talend.sdk.component.api.record.Record;

public interface RecordReader extends AutoCloseable {

    /** The records of the stream, read as the iterator is walked. */
    Iterator<Record> read(InputStream in);

    @Override
    default void close() {
        // nothing by default
    }
}
