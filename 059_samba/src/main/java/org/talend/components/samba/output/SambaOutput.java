/*
 * Writes incoming records to a file on a Samba share in batches. At startup it opens a connection,
 * or uses one the framework injected. It then opens the configured remote file for output and
 * wraps that file's output stream in a format-specific record writer. Records are buffered per
 * group and passed to the writer when the group ends. On shutdown the last buffer is written, the
 * writer is flushed and closed, and the connection is released.
 */
package org.talend.components.samba.output;

import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.components.samba.converter.RecordConverterFactory;
import org.talend.components.samba.service.I18n;
import org.talend.components.samba.service.SambaConnectionHelper;
import org.talend.components.samba.service.SambaService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.BeforeGroup;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.connection.Connection;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "SambaOutput")
@Processor(name = "Output")
@Documentation("Samba output processor.")
@Slf4j
public class SambaOutput implements Serializable {

    private final SambaOutputConfiguration configuration;

    private final I18n i18n;

    private final SambaService service;

    /**
     * True only when the framework injected the helper, so init opened no connection of its own;
     * the flag is passed to the helper on release.
     */
    private boolean reuseConnection;

    @Connection
    private transient SambaConnectionHelper helper;

    RecordWriter recordWriter;

    // cache records
    private transient List<Record> records;

    public SambaOutput(final @Option("configuration") SambaOutputConfiguration configuration, final SambaService service,
                       final I18n i18n) {
        this.configuration = configuration;
        this.service = service;
        this.i18n = i18n;
    }

    @PostConstruct
    public void init() {

        // A null helper means no connection was injected, so a new helper is created and connected
        // using the dataset's connection settings.
        if (this.helper == null) {
            this.helper = new SambaConnectionHelper(service);
            this.helper.getConnection(configuration.getDataset().getConnection());
        } else {
            this.reuseConnection = true;
        }

        File file = this.helper.openFileForOutput(configuration.getDataset().getShareDir(),
                configuration.getDataset().getRemoteFile(), configuration.isCreateDir());

        // The writer receives a supplier rather than a stream, so file.getOutputStream() is called
        // only when the writer asks for it.
        this.recordWriter = RecordConverterFactory.getRecordWriter(configuration.getFileType(), () -> file.getOutputStream(),
                configuration.getContentFormat());

        try {
            // Checked IOExceptions are rethrown as ComponentException because init declares no
            // checked exceptions.
            this.recordWriter.init(configuration.getContentFormat());
        } catch (IOException e) {
            throw new ComponentException(e);
        }

        this.records = new ArrayList<>(1000);
    }

    @BeforeGroup
    public void beforeGroup() {

    }

    @ElementListener
    public void onNext(@Input final Record record) {
        // Records are only buffered here; nothing reaches the file until afterGroup hands the list
        // to the writer.
        records.add(record);

    }

    @AfterGroup
    public void afterGroup() {
        try {
            // The whole group goes to the writer in one call. Clearing the list afterwards stops
            // the next group from writing these records again.
            this.recordWriter.add(records);
        } catch (IOException e) {
            throw new ComponentException(e);
        }

        records.clear();
    }

    @PreDestroy
    public void release() {
        // Writes whatever is still buffered before flushing, so any records left after the last
        // afterGroup are not dropped. With an empty buffer the writer just receives an empty list.
        afterGroup();

        try {
            // Flush comes before close so buffered output reaches the remote file. The connection
            // is released only after the writer is closed.
            this.recordWriter.flush();
            this.recordWriter.close();
        } catch (IOException e) {
            throw new ComponentException(e);
        }

        this.helper.release(reuseConnection);
    }

}
