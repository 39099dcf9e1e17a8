/*
 * Holds the dataset settings for the local import: a connection giving the Neo4j home folder and
 * the target database name, both read by the import tool when it builds its context and arguments.
 */
package org.talend.components.neo4j.importTool.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.neo4j.importTool.datastore.Neo4jLocalConnection;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataSet("Neo4jImportDataset")
@GridLayout({ @GridLayout.Row("localConnection"), @GridLayout.Row("databaseName") })
@Documentation("Local database dataset.")
public class Neo4jLocalDataset implements Serializable {

  @Option
  @Documentation("Path to the database folder.")
  private Neo4jLocalConnection localConnection;

  // Sent to the import command as "--database=" followed by this value.
  @Option
  @Documentation("Name of the database.")
  @DefaultValue("neo4j")
  private String databaseName;

}
