/*
 * Configures the Input component: the dataset, which carries the connection and the query, plus an
 * optional database name. Neo4jInputSource passes the switch and the name to
 * Neo4jService.getSession, which uses the default database when the switch is off or the name is
 * null or empty.
 */
package org.talend.components.neo4j.source;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.neo4j.dataset.Neo4jDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row({ "setDatabaseName", "databaseName" }) })
@Documentation("Input configuration: the query whose rows become records.")
public class Neo4jMapperConfiguration implements Serializable {

    @Option
    @Documentation("Dataset.")
    private Neo4jDataset dataset;

    @Option
    @Documentation("Use a database other than the server's default.")
    private boolean setDatabaseName;

    @Option
    @ActiveIf(target = "setDatabaseName", value = "true")
    @Documentation("Database name.")
    private String databaseName;
}
