// Stand-in for the studio's Maven URI helper: mvn:group/artifact/version[/type[/classifier]].
package org.talend.core.runtime.maven;

public final class MavenUrlHelper {

    private MavenUrlHelper() {
    }

    /** The artifact of a Maven URI, or null if it is none. */
    public static MavenArtifact parseMvnUrl(final String url) {
        if (url == null || !url.startsWith("mvn:")) {
            return null;
        }
        final String[] parts = url.substring(url.indexOf('!') + 1).replaceFirst("^mvn:", "").split("/", -1);
        if (parts.length < 3 || parts.length > 5 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            return null;
        }
        final MavenArtifact artifact = new MavenArtifact();
        artifact.setGroupId(parts[0]);
        artifact.setArtifactId(parts[1]);
        artifact.setVersion(parts[2]);
        if (parts.length > 3 && !parts[3].isEmpty()) {
            artifact.setType(parts[3]);
        }
        if (parts.length > 4 && !parts[4].isEmpty()) {
            artifact.setClassifier(parts[4]);
        }
        return artifact;
    }

    public static String generateMvnUrl(final MavenArtifact artifact) {
        final boolean plainJar = "jar".equals(artifact.getType()) && artifact.getClassifier() == null;
        return "mvn:" + artifact.getGroupId() + "/" + artifact.getArtifactId() + "/" + artifact.getVersion()
                + (plainJar ? "" : "/" + artifact.getType())
                + (artifact.getClassifier() == null ? "" : "/" + artifact.getClassifier());
    }
}
