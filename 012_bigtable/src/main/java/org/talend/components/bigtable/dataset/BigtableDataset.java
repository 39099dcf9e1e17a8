/*
 * Configures one Bigtable table to read or write: the connection, a table name and the column
 * families. The table name is chosen from suggestions that depend on the connection. The dataset
 * is at version 2, and BigTableDatasetMigration handles configurations saved at an older version.
 */
package org.talend.components.bigtable.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.talend.components.bigtable.common.SchemaInfo;
import org.talend.components.bigtable.datastore.BigtableDatastore;
import org.talend.components.bigtable.migration.BigTableDatasetMigration;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * A table; its schema lists the column families (plus "rowkey"). An empty schema means every family of the table.
 */
@Data
@DataSet("BigtableDataset")
@Version(value = 2, migrationHandler = BigTableDatasetMigration.class)
@GridLayout({
        // Puts the connection, table and family list each on their own row, in that order.
        @GridLayout.Row({ "datastore" }),
        @GridLayout.Row({ "tableName" }),
        @GridLayout.Row({ "schema" })
})
@Documentation("Bigtable table.")
public class BigtableDataset implements Serializable {

    @Option
    @Documentation("Bigtable connection.")
    private BigtableDatastore datastore;

    // Suggestions come from the TABLE_NAMES action, which receives the datastore as its parameter.
    @Option
    @Required
    @Suggestable(value = "TABLE_NAMES", parameters = "datastore")
    @Documentation("Table name.")
    private String tableName;

    // Initialised to an empty list, so a new instance holds no null.
    @Option
    @Documentation("Column families to read or write.")
    private List<SchemaInfo> schema = new ArrayList<>();
}
