/*
 * Keeps folders in a map keyed by id, where each folder holds a reference to its parent folder
 * object so the chain of ancestors can be followed upward.
 */
package org.talend.components.dataprep.service.versions;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class Folders {

    @AllArgsConstructor
    @Getter
    public static class Folder {

        private final String id;

        private final String path;

        private final String name;

        private final Folder parent;

    }

    private final Map<String, Folder> folders = new HashMap<>();

    public void add(final Folder folder) {
        // A folder whose id is already stored replaces the earlier entry.
        this.folders.put(folder.getId(), folder);
    }

    public Folder get(final String id) {
        return folders.get(id);
    }

}
