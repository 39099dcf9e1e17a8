// Stand-in for the studio's Maven coordinates (group, artifact, version, type, classifier) and version order.
package org.talend.core.runtime.maven;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MavenArtifact {

    private String groupId;

    private String artifactId;

    private String version;

    private String type = "jar";

    private String classifier;

    /** The artifact's file name in a Maven repository. */
    public String getFileName() {
        return artifactId + "-" + version + (classifier == null ? "" : "-" + classifier) + "." + type;
    }

    @Override
    public String toString() {
        return MavenUrlHelper.generateMvnUrl(this);
    }

    /**
     * Maven order: parts split at '.' and '-', numbers by value, a number above a word, a missing part equal to 0
     * against a number and above a word (1.0 > 1.0-SNAPSHOT), words without case.
     */
    public static int compareVersion(final String version1, final String version2) {
        final String[] a = version1.split("[.-]");
        final String[] b = version2.split("[.-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final String x = i < a.length ? a[i] : null;
            final String y = i < b.length ? b[i] : null;
            final boolean nx = x != null && x.matches("\\d+");
            final boolean ny = y != null && y.matches("\\d+");
            final int c;
            if (x == null) {
                c = ny ? -new BigInteger(y).signum() : 1;
            } else if (y == null) {
                c = nx ? new BigInteger(x).signum() : -1;
            } else if (nx && ny) {
                c = new BigInteger(x).compareTo(new BigInteger(y));
            } else if (nx != ny) {
                c = nx ? 1 : -1;
            } else {
                c = x.compareToIgnoreCase(y);
            }
            if (c != 0) {
                return Integer.signum(c);
            }
        }
        return 0;
    }
}
