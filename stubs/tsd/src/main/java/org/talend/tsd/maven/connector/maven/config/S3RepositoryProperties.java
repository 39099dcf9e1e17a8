// Stand-in for the maker's Maven connector type S3RepositoryProperties: the bucket holding the repository.
package org.talend.tsd.maven.connector.maven.config;

public class S3RepositoryProperties {

    private String username;

    private String password;

    private String bucketUrl;

    private S3WagonProperties s3;

    private String basePath;

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getBucketUrl() {
        return bucketUrl;
    }

    public void setBucketUrl(final String bucketUrl) {
        this.bucketUrl = bucketUrl;
    }

    public S3WagonProperties getS3() {
        return s3;
    }

    public void setS3(final S3WagonProperties s3) {
        this.s3 = s3;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(final String basePath) {
        this.basePath = basePath;
    }
}
