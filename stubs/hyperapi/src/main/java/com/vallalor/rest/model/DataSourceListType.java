// Stand-in for the BI server REST model type DataSourceListType (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

import java.util.ArrayList;
import java.util.List;

public class DataSourceListType {

    private List<DataSourceType> datasource = new ArrayList<>();

    public List<DataSourceType> getDatasource() {
        return datasource;
    }

    public void setDatasource(final List<DataSourceType> datasource) {
        this.datasource = datasource;
    }
}
