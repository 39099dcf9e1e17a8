/*
 * Writes incoming records to a local QVD file in three lifecycle steps that share two transient
 * fields. init prepares the target, optionally creating its parent folder or refusing an existing
 * file, then opens a buffered stream and asks OutputService for a record writer bound to that
 * stream. afterGroup hands each batch to that writer, and release flushes and closes the writer
 * before closing the stream and deleting the file if it is left with zero bytes. The calls must
 * come in the order init, then any number of afterGroup, then release.
 */
package org.talend.components.qvd.output;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.components.qvd.dataset.QVDDataset;
import org.talend.components.qvd.datastore.QVDDatastore;
import org.talend.components.qvd.service.I18n;
import org.talend.components.qvd.service.OutputService;
import org.talend.components.qvd.service.Util;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.Service;

@Slf4j
@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "QVDOutput")
@Processor(name = "Output")
@Documentation("Writes records to a QVD file in QlikView Data format.")
@RequiredArgsConstructor
public class QVDOutput implements Serializable {

    /**
     * Source of the target path, the two file flags and the format settings; every error branch
     * reads the path from it again.
     */
    private final QVDOutputConfiguration configuration;

    @Service
    private final OutputService service;

    @Service
    private final I18n i18n;

    /**
     * Set only by init and not serialized; release checks for null so it skips a writer that was
     * never created.
     */
    private transient RecordWriter recordWriter;

    private transient OutputStream outputStream;

    @PostConstruct
    public void init() {
        QVDDataset dataset = configuration.getDataset();
        QVDDatastore datastore = dataset.getDatastore();
        File path = datastore.getLocalFilePath();
        boolean failIfAlreadyExists = configuration.isFailIfAlreadyExists();

        if (configuration.isCreateFolderIfNotExists()) {
            service.createParentFolderIfNotExists(path);
        }

        // With failIfAlreadyExists off, Files.newOutputStream opens an existing file with its
        // default options, which truncate and overwrite it.
        if (failIfAlreadyExists && path.exists()) {
            throw new ComponentException(i18n.fileAlreadyExists(path.getPath()));
        }

        try {
            outputStream = new BufferedOutputStream(Files.newOutputStream(path.toPath()));
            // If buildWriter fails, the stream stays held in outputStream, and the
            // ComponentException it throws is not an IOException, so this catch lets it pass.
            recordWriter = service.buildWriter(configuration, outputStream);
        } catch (IOException e) {
            throw new ComponentException(i18n.cantOpenOutputStream(path.getPath()), e);
        }
    }

    @AfterGroup
    public void afterGroup(final List<Record> records) {
        /* Executed after each group of records. The records of the group are added to the
         * file using the record writer initialized in the @PostConstruct method. */

        try {
            Util.invokeInLoader(() -> {
                // The component's own class loader is the thread context loader only while add
                // runs and is restored afterwards; an IOException thrown by add propagates through
                // invokeInLoader to the catch below.
                recordWriter.add(records);
            }, this.getClass().getClassLoader());
        } catch (IOException e) {
            final String path = configuration.getDataset().getDatastore().getLocalFilePath().getAbsolutePath();
            throw new ComponentException(i18n.cantWriteRecords(path), e);
        }
    }

    @PreDestroy
    public void release() {
        /* Executed once all groups have been processed. The record writer is flushed and
         * closed so that the QVD file is properly ended, then the underlying output stream
         * is closed. */

        if (recordWriter != null) {
            try {
                // The writer is flushed before it is closed; an IOException in either step is
                // rethrown, so the stream close below is not reached.
                recordWriter.flush();
                Util.invokeInLoader(() -> {
                    recordWriter.close();
                }, this.getClass().getClassLoader());
            } catch (IOException e) {
                File filePath = this.configuration.getDataset().getDatastore().getLocalFilePath();
                String path = filePath.getPath();
                throw new ComponentException(i18n.cantCloseWriter(path), e);
            }
        }

        this.closeOutputStream();
    }

    /**
     * Does nothing when no stream was opened; otherwise closes the buffered stream, then removes
     * the file if it holds zero bytes, where a deletion failure is only logged.
     */
    private void closeOutputStream() {
        if (this.outputStream == null) {
            return;
        }
        File filePath = this.configuration.getDataset().getDatastore().getLocalFilePath();
        try {
            this.outputStream.close();
        } catch (IOException e) {
            String path = filePath.getPath();
            throw new ComponentException(i18n.cantCloseOutputStream(path), e);
        }

        // cleanup empty generated file
        service.deleteEmptyFile(filePath);
    }

}
