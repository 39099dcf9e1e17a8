// Stand-in for the BI server REST model type TsResponse (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

public class TsResponse {

    private DataSourceType datasource;

    private ErrorType error;

    private TableauCredentialsType credentials;

    private ProjectListType projects;

    private DataSourceListType datasources;

    private PaginationType pagination;

    private FileUploadType fileUpload;

    public DataSourceType getDatasource() {
        return datasource;
    }

    public void setDatasource(final DataSourceType datasource) {
        this.datasource = datasource;
    }

    public ErrorType getError() {
        return error;
    }

    public void setError(final ErrorType error) {
        this.error = error;
    }

    public TableauCredentialsType getCredentials() {
        return credentials;
    }

    public void setCredentials(final TableauCredentialsType credentials) {
        this.credentials = credentials;
    }

    public ProjectListType getProjects() {
        return projects;
    }

    public void setProjects(final ProjectListType projects) {
        this.projects = projects;
    }

    public DataSourceListType getDatasources() {
        return datasources;
    }

    public void setDatasources(final DataSourceListType datasources) {
        this.datasources = datasources;
    }

    public PaginationType getPagination() {
        return pagination;
    }

    public void setPagination(final PaginationType pagination) {
        this.pagination = pagination;
    }

    public FileUploadType getFileUpload() {
        return fileUpload;
    }

    public void setFileUpload(final FileUploadType fileUpload) {
        this.fileUpload = fileUpload;
    }
}
