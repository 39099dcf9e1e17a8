/*
 * Creates a new QVDStreamWriter for a target on each call, accepting only a QVD writer
 * configuration as the format.
 */
package org.talend.components.common.stream.output.qvd;

import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.components.common.stream.api.output.RecordWriterSupplier;
import org.talend.components.common.stream.api.output.TargetFinder;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.format.qvd.QVDWriterConfiguration;

/**
 * Writer supplier returns RecordWriter to write to QVD files
 */
public class QVDWriterSupplier implements RecordWriterSupplier {

    @Override
    public RecordWriter getWriter(final TargetFinder target, final ContentFormat config) {
        // Any other ContentFormat, including null, fails the instanceof check and ends in
        // IllegalArgumentException.
        if (config instanceof QVDWriterConfiguration) {
            QVDWriterConfiguration qvdConfig = (QVDWriterConfiguration) config;
            return new QVDStreamWriter(qvdConfig, target);
        }
        throw new IllegalArgumentException("You tried to get qvd-writer with other than qvd config");
    }
}
