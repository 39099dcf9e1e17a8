// Stand-in for the stream library's RecordWriter: writes records in one format.
package org.talend.components.common.stream.api.output;

import java.io.IOException;

import org.talend.components.common.stream.format.ContentFormat;
import org.talend.sdk.component.api.record.Record;

public interface RecordWriter extends AutoCloseable {

    /** Opens the target; writers that open it lazily need nothing here. */
    default void init(final ContentFormat config) throws IOException {
        // nothing by default
    }

    void add(Record record) throws IOException;

    default void add(final Iterable<Record> records) throws IOException {
        for (final Record record : records) {
            add(record);
        }
    }

    void flush() throws IOException;

    @Override
    void close() throws IOException;
}
