// Stand-in for the studio's Maven helper: where an artifact lies in the studio's local repository (the folder
// that the setting studio.repository names, see standin.studio.Studio).
package org.talend.designer.maven.utils;

import org.talend.core.runtime.maven.MavenArtifact;

import standin.studio.Studio;

public final class PomUtil {

    private PomUtil() {
    }

    public static String getArtifactFullPath(final MavenArtifact artifact) {
        return Studio.repository().resolve(artifact.getGroupId().replace('.', '/')).resolve(artifact.getArtifactId())
                .resolve(artifact.getVersion()).resolve(artifact.getFileName()).toString();
    }
}
