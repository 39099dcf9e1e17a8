package org.talend.components.qlik.service.model;

import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A data source of a knowledge base: the files of one data file connection. Equal by id, so it can stay in a set
 * while its files change.
 */
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class KnowledgeBaseDataSource {

    @EqualsAndHashCode.Include
    private String id;

    private String type;

    private String spaceId;

    private KnowledgeBaseDataSourceFileConfiguration fileConfig;

    /**
     * False when there is no file configuration or file list, or when the connection differs, so a
     * file of the same name under another connection never matches.
     */
    public boolean containsFile(final String connectionId, final String fileName) {
        return fileConfig != null && fileConfig.getFiles() != null
                && Objects.equals(fileConfig.getConnectionId(), connectionId) && fileConfig.getFiles().contains(fileName);
    }

    /**
     * Removes the file only from a matching connection; an absent file or a missing configuration
     * leaves the data source unchanged.
     */
    public void dropFile(final String connectionId, final String fileName) {
        if (containsFile(connectionId, fileName)) {
            fileConfig.getFiles().remove(fileName);
        }
    }
}
