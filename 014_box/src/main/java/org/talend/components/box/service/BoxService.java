/*
 * Builds Box connections from a datastore and resolves paths by walking from the root folder, with
 * one child listing per path element. splitPerFolderName turns a path into folder names, and
 * getFolderOrThrow and getFile walk those names with findFolder, optionally creating what is
 * missing. findFile and findFolder match a child by exact name and by kind.
 */
package org.talend.components.box.service;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxCCGAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.talend.components.box.datastore.BoxDatastore;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;

/**
 * Connections to Box and the lookups by path ("a/b/c", relative to the root folder) that the components share.
 */
@Service
public class BoxService implements Serializable {

    @Service
    private I18n i18n;

    /**
     * Client credentials use the id, secret and enterprise id; any other type uses the access
     * token alone.
     */
    public BoxAPIConnection getConnection(final BoxDatastore datastore) {
        final BoxAPIConnection connection = datastore.getAuthenticationType() == BoxDatastore.AuthenticationType.CLIENT_CREDENTIALS
                ? BoxCCGAPIConnection.applicationServiceAccountConnection(datastore.getClientId(), datastore.getClientSecret(),
                        datastore.getEnterpriseId())
                : new BoxAPIConnection(datastore.getAccessToken());
        // Blank URLs leave the SDK's default endpoints in place.
        if (datastore.getApiUrl() != null && !datastore.getApiUrl().isBlank()) {
            connection.setBaseURL(datastore.getApiUrl());
        }
        if (datastore.getUploadUrl() != null && !datastore.getUploadUrl().isBlank()) {
            connection.setBaseUploadURL(datastore.getUploadUrl());
        }
        return connection;
    }

    /** The path's folder names; separators "/" and "\", empty names dropped. */
    public List<String> splitPerFolderName(final String path) {
        if (path == null) {
            return List.of();
        }
        // For example the path \a//b/ splits into "", a, "", b (split drops the trailing empty
        // string) and yields [a, b].
        return Arrays.stream(path.split("[/\\\\]")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /** The folder at the path (the root for an empty path); a missing folder is created or fails. */
    public BoxFolder getFolderOrThrow(final BoxAPIConnection connection, final String path, final boolean createIfMissing) {
        // Each name costs one listing of the current folder's children.
        BoxFolder folder = BoxFolder.getRootFolder(connection);
        for (final String name : splitPerFolderName(path)) {
            final Optional<BoxFolder> child = findFolder(folder, name);
            if (child.isPresent()) {
                folder = child.get();
            } else if (createIfMissing) {
                folder = folder.createFolder(name).getResource();
            } else {
                // The message names the whole path, not the missing element.
                throw new ComponentException(ComponentException.ErrorOrigin.USER, i18n.errRequestedFolderNotExist(path));
            }
        }
        return folder;
    }

    /** The file at the path; its missing parent folders are created or give no file. */
    public Optional<BoxFile> getFile(final BoxAPIConnection connection, final String path, final boolean createFolders) {
        // All names but the last are folders and the last is the file: a/b/c.txt walks a and b and
        // then looks for c.txt.
        final List<String> names = splitPerFolderName(path);
        if (names.isEmpty()) {
            return Optional.empty();
        }
        BoxFolder folder = BoxFolder.getRootFolder(connection);
        for (final String name : names.subList(0, names.size() - 1)) {
            final Optional<BoxFolder> child = findFolder(folder, name);
            if (child.isPresent()) {
                folder = child.get();
            } else if (createFolders) {
                // Folders created here stay even when the file itself then turns out to be
                // missing.
                folder = folder.createFolder(name).getResource();
            } else {
                return Optional.empty();
            }
        }
        return findFile(folder, names.get(names.size() - 1));
    }

    public Optional<BoxFile> findFile(final BoxFolder parent, final String name) {
        return findItem(parent, name, BoxFile.Info.class).map(BoxFile.Info::getResource);
    }

    public Optional<BoxFolder> findFolder(final BoxFolder parent, final String name) {
        return findItem(parent, name, BoxFolder.Info.class).map(BoxFolder.Info::getResource);
    }

    /**
     * Scans every child, asking only for names; the first item of the given kind whose name equals
     * the target exactly wins, so a file and a folder of the same name are told apart.
     */
    private static <T extends BoxItem.Info> Optional<T> findItem(final BoxFolder parent, final String name, final Class<T> type) {
        return StreamSupport.stream(parent.getChildren("name").spliterator(), false)
                .filter(i -> type.isInstance(i) && name.equals(i.getName())).map(type::cast).findFirst();
    }
}
