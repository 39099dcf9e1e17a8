/*
 * Turns the JSON arrays returned for preparations and folders into the package's model objects.
 * Preparation entries become references ordered newest first. The flat folder list is rebuilt into
 * linked folders: each entry is resolved recursively so that its parent is built before it, and
 * the Folders being filled doubles as the cache of folders already built.
 */
package org.talend.components.dataprep.service.versions;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.dataprep.service.versions.Folders.Folder;

public class PreparationsRefLoader {

    public PreparationReferences loadReferences(final JsonArray preparations, final Folders folders) {
        return preparations.stream() //
                .map(JsonValue::asJsonObject) //
                .map(jsonPrep -> PreparationReference.newInstance(jsonPrep, folders)) //
                .sorted(Comparator.comparingLong(PreparationReference::getLastModification).reversed()) //
                .collect(PreparationReferences.collector());
    }

    /**
     * Returns the id of any preparation that has a non-empty one.
     */
    public Optional<String> loadReference(final JsonArray preparations) {
        return preparations.stream()//
                .map(JsonValue::asJsonObject) //
                .filter(jsonPrep -> jsonPrep.containsKey("id")) //
                .map(jsonPrep -> jsonPrep.getString("id")) //
                .filter(StringUtils::isNotEmpty) //
                .findAny(); //
    }

    public Folders loadFolder(final JsonArray rawFolders) {
        // Non-object entries are skipped, and two entries with the same id make toMap throw
        // IllegalStateException.
        final Map<String, FolderData> folderDataMap = rawFolders.stream() //
                .filter(JsonObject.class::isInstance) //
                .map(JsonValue::asJsonObject) //
                .map(FolderData::new) //
                .collect(Collectors.toMap(FolderData::getId, Function.identity()));
        final Folders folders = new Folders();
        // The map's iteration order is unspecified, but that does not matter: if a child is
        // reached first, its parents are built then and reused later.
        for (FolderData data : folderDataMap.values()) {
            searchFolder(data, folderDataMap, folders);
        }
        return folders;
    }

    /**
     * Returns the cached folder when there is one; otherwise the parent is built first, because
     * Folder's parent field is final and must be passed to the constructor. For example, if B's
     * parentId is A, visiting B builds A, then B, and a later visit to A returns the cached A.
     */
    private Folder searchFolder(final FolderData data, final Map<String, FolderData> rawData, final Folders all) {
        final Folder folder = all.get(data.getId());
        if (folder != null) {
            return folder;
        }
        final Folder parent = evaluteParentFolder(data, rawData, all);
        final Folder newFolder = new Folder(data.getId(), data.getPath(), data.getName(), parent);
        all.add(newFolder);
        return newFolder;
    }

    /**
     * Yields null for a root folder (parentId absent or empty) and also when parentId names an id
     * missing from the raw data.
     */
    private Folder evaluteParentFolder(final FolderData data, final Map<String, FolderData> rawData, final Folders all) {
        if (StringUtils.isEmpty(data.getParentId())) {
            return null;
        }
        final Folder parent = all.get(data.getParentId());
        if (parent != null) {
            return parent;
        }
        final FolderData folderDataParent = rawData.get(data.getParentId());
        if (folderDataParent == null) {
            return null;
        }
        return searchFolder(folderDataParent, rawData, all);
    }

    @Getter
    static class FolderData {

        private final String id;

        private final String path;

        private final String name;

        private final String parentId;

        FolderData(final JsonObject input) {
            this.id = input.getString("id");
            this.path = input.getString("path");
            this.name = input.getString("name");
            // Only parentId is optional; the single-argument getString calls throw when id, path
            // or name is absent.
            this.parentId = input.getString("parentId", null);
        }

    }

}
