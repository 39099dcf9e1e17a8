// Stand-in for the maker's DependenciesReader (the member called here): where an artifact's dependency list is.
package org.talend.components.api.component.runtime;

public final class DependenciesReader {

    private DependenciesReader() {
    }

    public static String computeDependenciesFilePath(final String groupId, final String artifactId) {
        return "META-INF/maven/" + groupId + "/" + artifactId + "/dependencies.txt";
    }
}
