/*
 * Groups the helpers the QVD output relies on: building an initialized record writer over an
 * already-open stream, creating a target's parent directories and deleting a zero-byte file after
 * output.
 */
package org.talend.components.qvd.service;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.stream.api.RecordIORepository;
import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.components.common.stream.api.output.RecordWriterSupplier;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.qvd.datastore.QVDDatastore;
import org.talend.components.qvd.output.QVDOutputConfiguration;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Slf4j
@Setter
@Service
public class OutputService extends BaseService {

    @Service
    private I18n i18n;

    @Service
    private RecordIORepository ioRepository;

    /**
     * Finds the writer supplier registered for the class of the format configuration, binds it to
     * the open stream and initializes it; an IOException during init becomes a ComponentException
     * naming the absolute file path.
     */
    public RecordWriter buildWriter(QVDOutputConfiguration configuration, OutputStream outputStream) {
        ContentFormat contentFormat = configuration.getQvdConfiguration();
        RecordWriterSupplier recordWriterSupplier = ioRepository.findWriter(contentFormat.getClass());
        RecordWriter writer = recordWriterSupplier.getWriter(() -> outputStream, contentFormat);
        try {
            writer.init(contentFormat);
            return writer;
        } catch (IOException e) {
            QVDDatastore datastore = configuration.getDataset().getDatastore();
            throw new ComponentException(i18n.cantInitWriter(datastore.getLocalFilePath().getAbsolutePath()));
        }
    }

    /**
     * Returns quietly for a null path, for a bare name such as out.qvd whose getParentFile is
     * null, or when the parent already exists; otherwise mkdirs builds the whole chain and a false
     * result throws.
     */
    public void createParentFolderIfNotExists(final File path) {
        if (path == null) {
            return;
        }
        File parentFile = path.getParentFile();
        if (parentFile == null) {
            log.debug("Parent directory is null for path: {}", path);
            return;
        }
        if (parentFile.exists()) {
            log.debug("Directory already exists: {}", parentFile.getAbsolutePath());
            return;
        }
        log.info(i18n.infoCreateDirectory(parentFile.getAbsolutePath()));
        if (!parentFile.mkdirs()) {
            throw new ComponentException(i18n.failedToCreateDirectory(parentFile.toString()));
        }
    }

    /**
     * Deletes the file only when it exists and its size is 0; an IOException while checking or
     * deleting is logged and not rethrown, so an I/O failure during this cleanup does not fail the
     * caller.
     */
    public void deleteEmptyFile(final File filePath){
        try {
            if (filePath.exists() && Files.size(filePath.toPath()) == 0) {
                Files.delete(filePath.toPath());
            }
        } catch (IOException e) {
            final String path = filePath.getAbsolutePath();
            log.error(i18n.cantDeleteFile(path), e);
        }
    }

}
