/*
 * Mutable bean pairing a user id and a connection id with a set of files.
 */
package org.talend.components.qlik.service.model;

import java.util.Set;

import lombok.Data;
import lombok.ToString;

@Data
public class KnowledgeBaseDataSourceFileConfiguration {

    private String userId;

    private String connectionId;

    /**
     * The file set is kept out of toString output.
     */
    @ToString.Exclude
    private Set<String> files;

}
