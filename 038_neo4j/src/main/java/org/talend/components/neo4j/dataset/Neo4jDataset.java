/*
 * Pairs a Neo4j connection with the Cypher text that the output writers run. The abstract writer
 * reads the query from here once, in its constructor, and runs it for each parameter map it is
 * given.
 */
package org.talend.components.neo4j.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.neo4j.datastore.Neo4jConnection;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Code;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * A Cypher query on a connection.
 */
@Data
@DataSet("Neo4jDataset")
@GridLayout({ @GridLayout.Row("connection"), @GridLayout.Row("query") })
@Documentation("Neo4j query dataset.")
public class Neo4jDataset implements Serializable {

    @Option
    @Documentation("Connection.")
    private Neo4jConnection connection;

    // Edited with the cypher code widget; the same text runs unchanged for every parameter map the
    // writer sends.
    @Option
    @Code("cypher")
    @Documentation("Cypher query; $name marks a parameter.")
    private String query;
}
