/*
 * Names a Kudu table to read: its connection, its table name and an optional list of columns. The
 * UI suggests table and column names from the chosen connection.
 */
package org.talend.components.kudu.dataset;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.kudu.datastore.KuduDatastore;
import org.talend.components.kudu.service.UIActionService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataSet("KuduDataset")
@GridLayout({ @GridLayout.Row("datastore"), @GridLayout.Row("tableName"), @GridLayout.Row("schema") })
@Documentation("A Kudu table and the columns to read.")
public class KuduDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Connection.")
    private KuduDatastore datastore;

    // Suggestions come from the table-name action, which is given the datastore so it can list
    // that cluster's tables.
    @Option
    @Required
    @Suggestable(value = UIActionService.ACTION_FETCH_TABLE_NAMES, parameters = "datastore")
    @Documentation("Table name.")
    private String tableName;

    // Column suggestions need both the datastore and the chosen table name.
    @Option
    @Suggestable(value = UIActionService.ACTION_FETCH_COLUMN_NAMES, parameters = { "datastore", "tableName" })
    @Documentation("Columns to read; all columns when empty.")
    private List<String> schema;
}
