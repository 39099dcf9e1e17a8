/*
 * Deletes one Box file or folder as a single driver-side step. `run` creates the connection from
 * the datastore when none is set, then branches on ID mode. In ID mode, the configured item type
 * alone decides whether a file or a folder is deleted. In path mode, the path is split into
 * segments, the parent folder is resolved, and the last segment is looked up as a name inside it.
 */
package org.talend.components.box.delete;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.box.service.BoxService;
import org.talend.components.box.service.I18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.RunAtDriver;

@Slf4j
@RequiredArgsConstructor
public abstract class AbstractBoxDelete implements Serializable {

    private final BoxDeleteConfiguration configuration;

    private final I18n i18n;

    private final BoxService service;

    @Connection
    private transient BoxAPIConnection connection;

    @RunAtDriver
    public void run() {
        if (connection == null) {
            connection = service.getConnection(configuration.getDatastore());
        }
        if (configuration.isEnableModeGetById()) {
            deleteByID();
        } else {
            deleteByName();
        }
    }

    private void deleteByID() {
        if (configuration.getItemType() == BoxDeleteConfiguration.ItemType.FILE) {
            // No lookup is made, so the item type must match what the ID points to.
            new BoxFile(connection, configuration.getItemId()).delete();
        } else {
            // The recursive flag deletes the folder with everything inside it.
            new BoxFolder(connection, configuration.getItemId()).delete(true);
        }
    }

    // Looks for a file with the last path segment first, then falls back to a folder.
    private void deleteByName() {
        List<String> path = service.splitPerFolderName(configuration.getRemotePath());
        // A path that splits into no segments has nothing to name, so it is rejected with a
        // localized error.
        if (path.isEmpty()) {
            throw new ComponentException(i18n.errorSpecifyBoxPath());
        }
        // For "a/b/c.txt" the segments are [a, b, c.txt], so the parent is the folder "a/b" and
        // the item name is "c.txt". A single segment such as "c.txt" uses the root folder as its
        // parent.
        BoxFolder parentFolder = path.size() == 1 ? BoxFolder.getRootFolder(connection)
                : service.getFolderOrThrow(connection, String.join("/", path.subList(0, path.size() - 1)), false);
        String itemName = path.get(path.size() - 1);
        Optional<BoxFile> optionalFile = service.findFile(parentFolder, itemName);
        if (optionalFile.isPresent()) {
            log.debug("The file '{}' exists.", itemName);
            optionalFile.ifPresent(BoxFile::delete);
        } else {
            // When neither a file nor a folder with that name exists, a USER-origin error names
            // the full requested path.
            BoxFolder folder = service.findFolder(parentFolder, itemName).orElseThrow(() -> new ComponentException(
                    ComponentException.ErrorOrigin.USER, i18n.errRequestedFolderNotExist(configuration.getRemotePath())));
            folder.delete(true);
        }
    }
}
