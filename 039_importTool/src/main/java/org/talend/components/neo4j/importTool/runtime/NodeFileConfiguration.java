package org.talend.components.neo4j.importTool.runtime;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One node file of the import, with the label given to its nodes (empty: labels come from the file).
 */
@Data
@GridLayout({ @GridLayout.Row({ "label", "file" }) })
@Documentation("Node file.")
public class NodeFileConfiguration implements Serializable {

  // Empty by default rather than null. A non-empty label is put before the file as "Label=file",
  // as the argument test expects.
  @Option
  @Documentation("Label of the nodes; empty to take the labels from the file.")
  private String label = "";

  @Option
  @Documentation("Path to the CSV node file.")
  private String file;

}
