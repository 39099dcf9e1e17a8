/*
 * Datastore holding a single required path to the local Neo4j home directory.
 */
package org.talend.components.neo4j.importTool.datastore;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataStore("Neo4jImport")
@GridLayout({ @GridLayout.Row("neo4jHome") })
@Documentation("Local Neo4j database path.")
public class Neo4jLocalConnection {

  // Converted with Paths.get into the home directory of the import command's execution context.
  @Option
  @Required
  @Documentation("Path to the local Neo4j directory.")
  private String neo4jHome;

}
