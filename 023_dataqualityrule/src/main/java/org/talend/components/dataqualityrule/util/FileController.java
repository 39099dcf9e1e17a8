/*
 * Chooses a controller by exact file name: semantics.json and semanticsTemp.json get the semantic
 * variants, and any other name falls back to RuleController. Callers then read the file, jar, page
 * and class names from the returned instance.
 */
package org.talend.components.dataqualityrule.util;

public abstract class FileController {

    public static FileController createInstance(final String filename) {
        if (filename.equals("semantics.json")) {
            return new SemanticController();
        } else if (filename.equals("semanticsTemp.json")) {
            return new SemanticTempController();
        } else {
            return new RuleController();
        }
    }

    public abstract String getFileName();

    public abstract String getJarName();

    public abstract String getPageName();

    public abstract String getClassName();
}
