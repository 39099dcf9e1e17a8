/*
 * Serves the dataset's UI actions over the Box API. validateFolderName checks a path locally after
 * splitting it with the shared splitter. The two suggestion actions share one breadth-first walk
 * of the folder tree and differ only in whether a folder's path or its ID is the value chosen.
 */
package org.talend.components.box.service;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.components.box.datastore.BoxDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.asyncvalidation.AsyncValidation;
import org.talend.sdk.component.api.service.asyncvalidation.ValidationResult;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;

/** The actions the dataset names: folder path validation and folder suggestions (by path or by ID). */
@Service
public class UIActionService {

    /** At most this many folders are suggested (each folder level is one request). */
    static final int MAX_FOLDERS = 500;

    @Service
    private BoxService service;

    @Service
    private I18n i18n;

    /** Box refuses names that are empty, "." or "..", longer than 255 characters, or that start or end with a space. */
    @AsyncValidation("VALIDATION_FOLDER_NAME")
    public ValidationResult validateFolderName(final String path) {
        // A null, empty or separator-only path has no names and is refused.
        final List<String> names = service.splitPerFolderName(path);
        if (names.isEmpty()) {
            return new ValidationResult(ValidationResult.Status.KO, i18n.errorSpecifyBoxPath());
        }
        for (final String name : names) {
            // strip removes leading and trailing whitespace, so " a" differs from its stripped
            // form; empty names never get here since the splitter drops them.
            if (".".equals(name) || "..".equals(name) || name.length() > 255 || !name.equals(name.strip())) {
                return new ValidationResult(ValidationResult.Status.KO, i18n.errInvalidFolderName(name));
            }
        }
        // The message gets the normalized path, so a\b/ becomes a/b.
        return new ValidationResult(ValidationResult.Status.OK, i18n.validationFolderName(String.join("/", names)));
    }

    @Suggestions("ACTION_FETCH_FOLDERS")
    public SuggestionValues fetchFolders(@Option("datastore") final BoxDatastore datastore) {
        final List<SuggestionValues.Item> items = new ArrayList<>();
        // The path is both the value and the label.
        folders(datastore).forEach((path, id) -> items.add(new SuggestionValues.Item(path, path)));
        return new SuggestionValues(false, items);
    }

    @Suggestions("ACTION_FETCH_FOLDER_IDS")
    public SuggestionValues fetchFolderIds(@Option("datastore") final BoxDatastore datastore) {
        final List<SuggestionValues.Item> items = new ArrayList<>();
        // The ID is the value and the path is the label.
        folders(datastore).forEach((path, id) -> items.add(new SuggestionValues.Item(id, path)));
        return new SuggestionValues(false, items);
    }

    /** Folder path -> ID, breadth first from the root folder. */
    private Map<String, String> folders(final BoxDatastore datastore) {
        final BoxAPIConnection connection = service.getConnection(datastore);
        final Map<String, String> folders = new LinkedHashMap<>();
        final Deque<Map.Entry<String, BoxFolder>> pending = new ArrayDeque<>();
        pending.add(Map.entry("", BoxFolder.getRootFolder(connection)));
        // The cap is checked in both loops, so the walk can stop in the middle of a folder's
        // children.
        while (!pending.isEmpty() && folders.size() < MAX_FOLDERS) {
            // Taking from the head while children go to the tail gives breadth-first order, and
            // the LinkedHashMap keeps that order, so shallow folders are listed first.
            final Map.Entry<String, BoxFolder> parent = pending.poll();
            for (final BoxItem.Info info : parent.getValue().getChildren("name")) {
                if (info instanceof BoxFolder.Info && folders.size() < MAX_FOLDERS) {
                    // A child "b" of "a" gets "a/b"; children of the root get bare names.
                    final String path = parent.getKey().isEmpty() ? info.getName() : parent.getKey() + "/" + info.getName();
                    folders.put(path, info.getID());
                    pending.add(Map.entry(path, ((BoxFolder.Info) info).getResource()));
                }
            }
        }
        return folders;
    }
}
