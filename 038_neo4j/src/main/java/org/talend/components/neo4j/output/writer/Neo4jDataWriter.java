package org.talend.components.neo4j.output.writer;

import java.util.Map;

/**
 * Writes the parameter maps of a group in one transaction: openTransaction, addData per record, commitData.
 */
public interface Neo4jDataWriter {

    /**
     * Starts the transaction that commitData ends; one per group.
     */
    void openTransaction();

    void addData(Map<String, Object> data);

    void commitData();

    void close();
}
