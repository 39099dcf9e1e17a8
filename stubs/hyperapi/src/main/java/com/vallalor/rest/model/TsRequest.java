// Stand-in for the BI server REST model type TsRequest (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

public class TsRequest {

    private ProjectType project;

    private DataSourceType datasource;

    private TableauCredentialsType credentials;

    public ProjectType getProject() {
        return project;
    }

    public void setProject(final ProjectType project) {
        this.project = project;
    }

    public DataSourceType getDatasource() {
        return datasource;
    }

    public void setDatasource(final DataSourceType datasource) {
        this.datasource = datasource;
    }

    public TableauCredentialsType getCredentials() {
        return credentials;
    }

    public void setCredentials(final TableauCredentialsType credentials) {
        this.credentials = credentials;
    }
}
