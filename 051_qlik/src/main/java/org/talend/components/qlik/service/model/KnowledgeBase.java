package org.talend.components.qlik.service.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;

/**
 * A knowledge base as the API returns it, with its data sources.
 */
@Data
public class KnowledgeBase {

    /**
     * Files a data source takes before a new data source is opened for further files.
     */
    public static final int MAX_FILES_PER_DATA_SOURCE = 100;

    private String id;

    private String name;

    /**
     * Starts empty. Only the generated setter can make it null.
     */
    private List<KnowledgeBaseDataSource> datasources = new ArrayList<>();

    /**
     * @return the data source that holds the named file of the connection, if any
     */
    public Optional<KnowledgeBaseDataSource> getParentDataSource(final String fileName, final String connectionId) {
        // Returns the first match in list order. Both the connection and the file name must match.
        return datasources.stream().filter(ds -> ds.containsFile(connectionId, fileName)).findFirst();
    }

    /**
     * @return the first file data source of the space's connection that does not hold the named file and can take
     * one more
     */
    public Optional<KnowledgeBaseDataSource> getFirstDataSourceWithoutTheFile(final String fileName, final Space space) {
        // Data sources without a file config are skipped, and a null file list counts as empty.
        // With 99 files a data source is still chosen; with 100 it is full.
        return datasources.stream()
                .filter(ds -> ds.getFileConfig() != null
                        && Objects.equals(ds.getFileConfig().getConnectionId(), space.getConnectionId()))
                .filter(ds -> !ds.containsFile(space.getConnectionId(), fileName))
                .filter(ds -> ds.getFileConfig().getFiles() == null
                        || ds.getFileConfig().getFiles().size() < MAX_FILES_PER_DATA_SOURCE)
                .findFirst();
    }

    public void addDataSource(final KnowledgeBaseDataSource dataSource) {
        // Appends without any duplicate check.
        datasources.add(dataSource);
    }
}
