// Stand-in for the maker's connector type RestTemplateConnectorProperties: where to ask for presigned
// dictionary URLs (producer URL + personal access token) and where to put the downloads.
package org.talend.tsd.maven.connector.resttemplate.config;

public class RestTemplateConnectorProperties {

    private final String temporaryFolder;

    private final boolean deleteOnClose;

    private final String producerUrl;

    private final String resource;

    private final String personalAccessToken;

    public RestTemplateConnectorProperties(final String temporaryFolder, final boolean deleteOnClose,
            final String producerUrl, final String resource, final String personalAccessToken) {
        this.temporaryFolder = temporaryFolder;
        this.deleteOnClose = deleteOnClose;
        this.producerUrl = producerUrl;
        this.resource = resource;
        this.personalAccessToken = personalAccessToken;
    }

    public String getTemporaryFolder() {
        return temporaryFolder;
    }

    /** Whether the extracted dictionary is deleted when its snapshot is closed. */
    public boolean isDeleteOnClose() {
        return deleteOnClose;
    }

    public String getProducerUrl() {
        return producerUrl;
    }

    public String getResource() {
        return resource;
    }

    public String getPersonalAccessToken() {
        return personalAccessToken;
    }
}
