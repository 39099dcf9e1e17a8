// Stand-in for the maker's utility library: file helpers.
package org.talend.utils.io;

import java.io.File;

public final class FilesUtils {

    private FilesUtils() {
    }

    /** Whether the folder is a Subversion metadata folder (".svn"). */
    public static boolean isSVNFolder(final File file) {
        return file != null && file.isDirectory() && ".svn".equals(file.getName());
    }
}
