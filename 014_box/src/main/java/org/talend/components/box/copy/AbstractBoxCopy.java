/*
 * Copies or moves one Box file or folder as a single driver-side step, choosing the operation from
 * the configured action type. `run` first makes sure a Box connection exists, then hands off to
 * the file or folder routine with a flag that says whether the source is removed afterwards. The
 * source is resolved either from an item ID or from a remote path. The destination folder is
 * always resolved from a path.
 */
package org.talend.components.box.copy;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;

import java.io.Serializable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.box.service.BoxService;
import org.talend.components.box.service.I18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.RunAtDriver;

@Slf4j
@RequiredArgsConstructor
public abstract class AbstractBoxCopy implements Serializable {

    private final BoxCopyConfiguration configuration;

    private final I18n i18n;

    private final BoxService service;

    @Connection
    private transient BoxAPIConnection connection;

    @RunAtDriver
    public void run() {
        // The field is transient, so it is not kept through serialization. When nothing has set
        // it, a connection is built from the configured datastore before any Box call.
        if (connection == null) {
            connection = service.getConnection(configuration.getDatastore());
        }
        switch (configuration.getActionType()) {
        case COPY_FILE:
            copyFile(false);
            break;
        case COPY_FOLDER:
            copyFolder(false);
            break;
        case MOVE_FOLDER:
            copyFolder(true);
            break;
        case MOVE_FILE:
            copyFile(true);
            break;
        // An action type without a case here finishes silently, with no copy and no error.
        default:
            break;
        }
    }

    // A move is done as a copy followed by deletion of the source.
    private void copyFolder(boolean deleteSource) {
        // In ID mode the folder object is built straight from the ID without a lookup, so a wrong
        // ID only fails at the copy call.
        BoxFolder source = configuration.isEnableModeGetById()
                ? new BoxFolder(connection, configuration.getItemId())
                : service.getFolderOrThrow(connection, configuration.getRemotePath(), false);
        BoxFolder destination = service.getFolderOrThrow(connection, configuration.getDestinationFolder(), true);
        // With rename on, the copy is created under the new name; otherwise it keeps the source
        // name.
        if (configuration.isRename()) {
            source.copy(destination, configuration.getNewName());
        } else {
            source.copy(destination);
        }
        if (deleteSource) {
            // The recursive delete removes the folder together with its contents. It runs only
            // after the copy call has returned, so a failed copy leaves the source untouched.
            source.delete(true);
        }
    }

    private void copyFile(boolean deleteSource) {
        BoxFile source = configuration.isEnableModeGetById()
                ? new BoxFile(connection, configuration.getItemId())
                : service.getFile(connection, configuration.getRemotePath(), false)
                        .orElseThrow(() -> new ComponentException(
                                i18n.errorCopyFileNotExists(configuration.getRemotePath())));
        BoxFolder destination = service.getFolderOrThrow(connection, configuration.getDestinationFolder(), true);
        if (configuration.isRename()) {
            source.copy(destination, configuration.getNewName());
        } else {
            source.copy(destination);
        }
        if (deleteSource) {
            // This delete runs only after the copy call returned normally, so a move whose copy
            // throws keeps the original file.
            source.delete();
        }
    }
}
