// Stand-in for the maker's Maven connector type S3WagonProperties: where the repository is served.
package org.talend.tsd.maven.connector.maven.config;

public class S3WagonProperties {

    private String endpoint;

    private String region;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(final String endpoint) {
        this.endpoint = endpoint;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(final String region) {
        this.region = region;
    }
}
