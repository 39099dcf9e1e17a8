// Stand-in for the maker's Maven connector type SemanticArtifactDetails: a downloaded dictionary jar.
package org.talend.tsd.maven.connector.domain;

import java.nio.file.Path;

public class SemanticArtifactDetails {

    private final String tenantId;

    private final Long version;

    private final Path jar;

    public SemanticArtifactDetails(final String tenantId, final Long version, final Path jar) {
        this.tenantId = tenantId;
        this.version = version;
        this.jar = jar;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Long getVersion() {
        return version;
    }

    public Path getJar() {
        return jar;
    }
}
