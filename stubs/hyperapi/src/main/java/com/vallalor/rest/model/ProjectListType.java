// Stand-in for the BI server REST model type ProjectListType (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

import java.util.ArrayList;
import java.util.List;

public class ProjectListType {

    private List<ProjectType> project = new ArrayList<>();

    public List<ProjectType> getProject() {
        return project;
    }

    public void setProject(final List<ProjectType> project) {
        this.project = project;
    }
}
