/*
 * Uploads one local file to a Box folder in a single run at the driver. run connects unless a
 * connection was injected, checks the local path, picks the Box name and resolves the destination
 * folder. It then either adds a new version to the file of that name or uploads a new file.
 */
package org.talend.components.box.put;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.box.service.BoxService;
import org.talend.components.box.service.I18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.RunAtDriver;

@Slf4j
public abstract class AbstractBoxPut implements Serializable {

    private final BoxPutConfiguration configuration;

    private final I18n i18n;

    private final BoxService service;

    @Connection
    private transient BoxAPIConnection connection;

    protected AbstractBoxPut(final BoxPutConfiguration configuration, final I18n i18n, final BoxService service) {
        this.configuration = configuration;
        this.i18n = i18n;
        this.service = service;
    }

    @RunAtDriver
    public void run() {
        if (connection == null) {
            connection = service.getConnection(configuration.getDatastore());
        }
        // Checked before the folder lookup and the upload, so a blank path fails as a user error.
        if (configuration.getLocalPath() == null || configuration.getLocalPath().isBlank()) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, i18n.errorSpecifyLocalPath());
        }
        final Path local = Paths.get(configuration.getLocalPath());
        // A blank file name falls back to the local name: "/tmp/report.csv" is uploaded as
        // "report.csv".
        final String name = configuration.getFileName() == null || configuration.getFileName().isBlank()
                ? local.getFileName().toString()
                : configuration.getFileName();
        // In path mode the missing folders of the path are created; an ID is used as given.
        final BoxFolder folder = configuration.isEnableModeGetById() ? new BoxFolder(connection, configuration.getItemId())
                : service.getFolderOrThrow(connection, configuration.getRemotePath(), true);
        try (InputStream in = Files.newInputStream(local)) {
            // Box refuses a second item of the same name in a folder, so an existing file gets a new version.
            final Optional<BoxFile> existing = service.findFile(folder, name);
            if (existing.isPresent()) {
                log.debug("The file '{}' exists: uploading a new version.", name);
                existing.get().uploadNewVersion(in);
            } else {
                folder.uploadFile(in, name);
            }
        } catch (IOException e) {
            // A local file that can't be opened or read is reported as a user error that carries
            // the I/O message.
            throw new ComponentException(ComponentException.ErrorOrigin.USER, i18n.errCantReadData(e.getMessage()), e);
        }
    }
}
