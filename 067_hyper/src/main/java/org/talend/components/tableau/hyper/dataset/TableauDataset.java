/*
 * Configuration dataset that points at one Tableau data source. It pairs a connection with a
 * project name and a data source name, which the UI fills from suggestion actions. It also holds a
 * discovered column list and the Hyper schema and table names. The Main layout shows the
 * connection, project, data source and schema; the Advanced layout holds the schema and table
 * names.
 */
package org.talend.components.tableau.hyper.dataset;

import static org.talend.components.tableau.hyper.CommonConstants.DEFAULT_SCHEMA_NAME;
import static org.talend.components.tableau.hyper.CommonConstants.DEFAULT_TABLE_NAME;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.tableau.hyper.datastore.TableauDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Chained accessors make each setter return this instance, so a dataset can be built in one
 * expression.
 */
@Getter
@Setter
@Accessors(chain = true)
@DataSet("TableauDataset")
@Documentation("Tableau Dataset.")
@GridLayouts({
        @GridLayout(
                names = "Main",
                value = {
                        @GridLayout.Row("datastore"),
                        @GridLayout.Row("projectName"),
                        @GridLayout.Row("dataSourceName"),
                        @GridLayout.Row("schema"),
                }
        ),
        @GridLayout(
                names = "Advanced",
                value = {
                        @GridLayout.Row("schemaName"),
                        @GridLayout.Row("tableName")
                }
        )
})
public class TableauDataset implements Serializable {

    @Option
    @Documentation("Tableau connection.")
    private TableauDatastore datastore;

    // Suggestions come from the project-fetch action, which receives only the datastore, so a
    // connection must be set before the list can fill.
    @Option
    @Required
    @Suggestable(value = "ACTION_FETCH_PROJECTS", parameters = "datastore")
    @Documentation("Project name.")
    private String projectName;

    // The data-source action receives both the datastore and projectName, so the project has to be
    // chosen first; changing it can leave a stale data source name here.
    @Option
    @Required
    @Suggestable(value = "ACTION_FETCH_DATASOURCES", parameters = { "datastore", "projectName" })
    @Documentation("Data source name.")
    private String dataSourceName;

    // Filled by the discover-schema action as an output structure; it starts as an empty list
    // rather than null.
    @Option
    @Structure(discoverSchema = "TABLEAU_DISCOVER_SCHEMA", type = Structure.Type.OUT)
    @Documentation("Schema.")
    private List<String> schema = Collections.emptyList();

    // The value appears in both the DefaultValue annotation and the field initializer, so the UI
    // default and an object built in code start with the same name.
    @Option
    @ActiveIf(target = "../datastore.authMethod", value = "Fake")
    @DefaultValue(DEFAULT_SCHEMA_NAME)
    @Documentation("Hyper schema name.")
    private String schemaName = DEFAULT_SCHEMA_NAME;

    // Like schemaName, the default appears twice so that UI-created and code-created datasets
    // agree on it.
    @Option
    @ActiveIf(target = "../datastore.authMethod", value = "Fake")
    @DefaultValue(DEFAULT_TABLE_NAME)
    @Documentation("Hyper table name.")
    private String tableName = DEFAULT_TABLE_NAME;
}
