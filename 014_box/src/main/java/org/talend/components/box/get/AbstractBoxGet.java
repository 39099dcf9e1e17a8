/*
 * Downloads one Box file to a path on the local filesystem as a single driver-side step. The file
 * is taken from an item ID or resolved from a remote path, and a missing file is reported as a
 * USER-origin error. Bytes are streamed into a local output stream while download progress is
 * logged at trace level. Local I/O failures become BACKEND-origin errors.
 */
package org.talend.components.box.get;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.box.service.BoxService;
import org.talend.components.box.service.I18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.RunAtDriver;

@Slf4j
@RequiredArgsConstructor
public class AbstractBoxGet implements Serializable {

    private final BoxGetConfiguration configuration;

    private final I18n i18n;

    private final BoxService service;

    @Connection
    private transient BoxAPIConnection connection;

    @RunAtDriver
    public void run() {
        if (connection == null) {
            connection = service.getConnection(configuration.getDatastore());
        }
        // In ID mode the file object is built from the ID without a lookup, so a wrong ID fails
        // only when the download starts.
        BoxFile file = configuration.isEnableModeGetById()
                ? new BoxFile(connection, configuration.getItemId())
                : service.getFile(connection, configuration.getRemotePath(), false)
                .orElseThrow(() -> new ComponentException(ComponentException.ErrorOrigin.USER,
                        i18n.errRequestedFileNotExist(configuration.getRemotePath())));

        // Files.newOutputStream with no options creates the file or truncates an existing one.
        // Try-with-resources closes the stream even when the download throws.
        try (OutputStream out = Files.newOutputStream(Paths.get(configuration.getLocalPath()))) {
            // The progress callback receives bytes so far and the total. It reads the file name
            // through getInfo for the log message.
            file.download(out,
                    (numBytes, totalBytes) -> log.trace(
                            i18n.infoDownloadingFileProgress(file.getInfo().getName(), numBytes, totalBytes)));
        } catch (IOException e) {
            // The IOException is logged and rethrown, so a failed write is reported to the caller.
            log.error(i18n.errCantReadData(e.getMessage()), e);
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, i18n.errCantReadData(e.getMessage()));
        }
    }
}
