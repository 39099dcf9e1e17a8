/*
 * Configures the Row component: a connection, an optional database choice and an ordered list of
 * statements. The layout puts the database switch and the name on one row, and the name field is
 * shown only while the switch is on.
 */
package org.talend.components.neo4j.row;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.neo4j.datastore.Neo4jConnection;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row("connection"), @GridLayout.Row({ "setDatabaseName", "databaseName" }), @GridLayout.Row("queries") })
@Documentation("Row configuration: statements run in one transaction.")
public class Neo4jRowConfiguration implements Serializable {

    @Option
    @Documentation("Connection.")
    private Neo4jConnection connection;

    @Option
    @Documentation("Use a database other than the server's default.")
    private boolean setDatabaseName;

    // Neo4jService.getSession ignores this name unless the switch is on, and a null or empty name
    // also falls back to the server's default database.
    @Option
    @ActiveIf(target = "setDatabaseName", value = "true")
    @Documentation("Database name.")
    private String databaseName;

    @Option
    @Documentation("Cypher statements, run in order.")
    private List<Neo4jQueryTableRow> queries;
}
