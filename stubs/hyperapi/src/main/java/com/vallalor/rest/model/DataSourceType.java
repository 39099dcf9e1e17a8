// Stand-in for the BI server REST model type DataSourceType (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

public class DataSourceType {

    private String id;

    private String name;

    private String type;

    private ProjectType project;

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

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public ProjectType getProject() {
        return project;
    }

    public void setProject(final ProjectType project) {
        this.project = project;
    }
}
