// Stand-in for the maker's dictionary-provider library type RandomFolderNameProvider: unique folder names.
package org.talend.tsd.utils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class RandomFolderNameProvider {

    public RandomFolder newOne(final String parent, final String prefix) {
        return new RandomFolder(Paths.get(parent, prefix + "-" + UUID.randomUUID()));
    }

    public static class RandomFolder {

        private final Path path;

        RandomFolder(final Path path) {
            this.path = path;
        }

        public Path asPath() {
            return path;
        }
    }
}
