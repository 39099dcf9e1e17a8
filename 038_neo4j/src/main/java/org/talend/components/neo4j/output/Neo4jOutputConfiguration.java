/*
 * Settings for the Neo4j output: the dataset supplies the connection and the query, and three
 * optional choices follow. The database name and list name are active only when their switches are
 * on. The writer base class reads dataset.query and hands setDatabaseName and databaseName to the
 * service when it opens its session.
 */
package org.talend.components.neo4j.output;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.neo4j.dataset.Neo4jDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row({ "setDatabaseName", "databaseName" }),
        @GridLayout.Row({ "sendDataAsList", "dataListName" }), @GridLayout.Row("parametersMapping") })
@Documentation("Output configuration: the query run with each record's values as parameters.")
public class Neo4jOutputConfiguration implements Serializable {

    @Option
    @Documentation("Dataset.")
    private Neo4jDataset dataset;

    @Option
    @Documentation("Use a database other than the server's default.")
    private boolean setDatabaseName;

    // Passed to the session opener together with setDatabaseName even when that switch is off; the
    // form only hides it.
    @Option
    @ActiveIf(target = "setDatabaseName", value = "true")
    @Documentation("Database name.")
    private String databaseName;

    @Option
    @Documentation("Send the records of a group as one list parameter (e.g. for UNWIND) instead of one query per record.")
    private boolean sendDataAsList;

    @Option
    @ActiveIf(target = "sendDataAsList", value = "true")
    @Documentation("Name of the list parameter.")
    private String dataListName = "rows";

    @Option
    @Documentation("Column to parameter mapping; a parameter without mapping takes the column of its own name.")
    private List<Neo4jParameterMapping> parametersMapping;
}
