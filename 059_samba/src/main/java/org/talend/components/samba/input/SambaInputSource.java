/*
 * Reads records from one remote Samba file. init gets a connection, opens the file, and picks a
 * record reader for the configured file type and format. Each next call then pulls one record from
 * that reader's iterator. The helper is either the one handed over by SambaInputMapper or one
 * built here. release passes a flag saying which case applied.
 */
package org.talend.components.samba.input;

import com.hierynomus.smbj.share.File;

import java.io.Serializable;
import java.util.Iterator;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.stream.api.input.RecordReader;
import org.talend.components.samba.converter.RecordConverterFactory;
import org.talend.components.samba.service.SambaConnectionHelper;
import org.talend.components.samba.service.SambaService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Documentation("Samba Input  source.")
public class SambaInputSource implements Serializable {

    private final SambaInputMapperConfiguration configuration;

    private final SambaService service;

    private final RecordBuilderFactory builderFactory;

    /**
     * True only when init received a non-null helper from the mapper.
     */
    private boolean reuseConnection;

    /**
     * Built in init from the remote stream; transient, since it exists only after init runs.
     */
    private transient Iterator<Record> iterator;

    private transient SambaConnectionHelper helper;

    public SambaInputSource(@Option("configuration") final SambaInputMapperConfiguration configuration,
            final SambaService service, final RecordBuilderFactory builderFactory, SambaConnectionHelper helper) {
        this.configuration = configuration;
        this.service = service;
        this.builderFactory = builderFactory;
        this.helper = helper;
    }

    @PostConstruct
    public void init() {
        // Without a helper from the mapper, the source builds one and connects with the dataset's
        // connection.
        if (helper == null) {
            helper = new SambaConnectionHelper(service);
            helper.getConnection(configuration.getDataset().getConnection());
        } else {
            reuseConnection = true;
        }
        File file = helper.openFileForInput(configuration.getDataset().getShareDir(),
                configuration.getDataset().getRemoteFile());
        // The reader is chosen by file type and given the format from getContentFormat, so an
        // unsupported type fails here during init.
        RecordReader reader = RecordConverterFactory.getReader(configuration.getFileType(), builderFactory,
                configuration.getContentFormat());
        iterator = reader.read(file.getInputStream());
    }

    @Producer
    public Record next() {
        // Returning null tells the framework the input is exhausted; an empty file gives null on
        // the first call.
        return iterator.hasNext() ? iterator.next() : null;
    }

    @PreDestroy
    public void release() {
        // Must run after init, which sets both the helper and the reuse flag passed here.
        helper.release(reuseConnection);
    }
}
