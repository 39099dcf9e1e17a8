/*
 * Maps a FileType to the stream library's JSON or CSV reader or writer. A new supplier is created
 * on each call. Both methods cover the same two types: AVRO and EXCEL fall through to the default
 * branch and raise a ComponentException naming the type. A null fileType throws
 * NullPointerException at the switch.
 */
package org.talend.components.samba.converter;

import org.talend.components.common.stream.api.input.RecordReader;
import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.components.common.stream.api.output.TargetFinder;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.input.csv.CSVReaderSupplier;
import org.talend.components.common.stream.input.json.JsonReaderSupplier;
import org.talend.components.common.stream.output.csv.CSVWriterSupplier;
import org.talend.components.common.stream.output.json.JsonWriterSupplier;
import org.talend.components.samba.common.FileType;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * The stream library's reader or writer of a file type.
 */
public final class RecordConverterFactory {

    private RecordConverterFactory() {
    }

    /**
     * Returns a reader that builds records with the given factory, following the content format.
     */
    public static RecordReader getReader(final FileType fileType, final RecordBuilderFactory factory, final ContentFormat format) {
        switch (fileType) {
        case JSON:
            return new JsonReaderSupplier().getReader(factory, format);
        case CSV:
            return new CSVReaderSupplier().getReader(factory, format);
        default:
            throw new ComponentException("Not support file type: " + fileType);
        }
    }

    /**
     * Returns a writer bound to the target finder, which supplies where the output goes.
     */
    public static RecordWriter getRecordWriter(final FileType fileType, final TargetFinder target, final ContentFormat format) {
        switch (fileType) {
        case JSON:
            return new JsonWriterSupplier().getWriter(target, format);
        case CSV:
            return new CSVWriterSupplier().getWriter(target, format);
        default:
            throw new ComponentException("Not support file type: " + fileType);
        }
    }
}
