// Stand-in for the BI server REST model type SiteType (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

public class SiteType {

    private String id;

    private String contentUrl;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(final String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
