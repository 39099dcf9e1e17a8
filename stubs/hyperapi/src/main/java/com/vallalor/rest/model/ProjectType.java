// Stand-in for the BI server REST model type ProjectType (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

public class ProjectType {

    private String id;

    private String name;

    private String parentProjectId;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getParentProjectId() {
        return parentProjectId;
    }

    public void setParentProjectId(final String parentProjectId) {
        this.parentProjectId = parentProjectId;
    }
}
