// Stand-in for the maker's Maven connector type MavenConnectorProperties.
package org.talend.tsd.maven.connector.maven.config;

public class MavenConnectorProperties {

    /** With true, the temporary folder holds a Maven local repository (repo/m2) kept between calls. */
    public boolean useFolderAsM2;

    private String temporaryFolder;

    private S3RepositoryProperties s3Repository;

    public String getTemporaryFolder() {
        return temporaryFolder;
    }

    public void setTemporaryFolder(final String temporaryFolder) {
        this.temporaryFolder = temporaryFolder;
    }

    public S3RepositoryProperties getS3Repository() {
        return s3Repository;
    }

    public void setS3Repository(final S3RepositoryProperties s3Repository) {
        this.s3Repository = s3Repository;
    }
}
