/*
 * Holds every option of the import component, laid out in a Main and an Advanced tab, and is read
 * field by field by the import tool to build the command arguments.
 */
package org.talend.components.neo4j.importTool.runtime;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.neo4j.importTool.dataset.Neo4jLocalDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts(value = {
    @GridLayout(names = "Main", value = { @GridLayout.Row("localDataset"), @GridLayout.Row("nodesTable"),
        @GridLayout.Row("skipDuplicateNodes"), @GridLayout.Row("relationshipFiles"),
        @GridLayout.Row("skipBadRelationships") }),
    @GridLayout(names = { "Advanced" }, value = { @GridLayout.Row("force"), @GridLayout.Row("customCsvFormat"),
        @GridLayout.Row("delimiter"), @GridLayout.Row("arrayDelimiter"), @GridLayout.Row("quote"), @GridLayout.Row("encoding"),
        @GridLayout.Row("verbose") }) })
public class Neo4jImportToolConfiguration implements Serializable {

  @Option
  @Documentation("Neo4j dataset.")
  private Neo4jLocalDataset localDataset;

  // Each entry becomes one "--nodes=" argument built from its label and file, in list order.
  @Option
  @Documentation("Nodes data file list.")
  private List<NodeFileConfiguration> nodesTable;

  // When true, "--skip-duplicate-nodes=true" is appended after the node arguments.
  @Option
  @Documentation(
      "Whether or not to skip importing nodes that have the same id/group. In the event of multiple nodes within the same group having the same id, the first encountered will be imported whereas consecutive such nodes will be skipped. Skipped nodes will be logged, containing at most number of entities specified by bad-tolerance, unless otherwise specified by skip-bad-entries-logging option.")
  private boolean skipDuplicateNodes;

  // Each string is passed unchanged as "--relationships=" plus the value; a null list adds no
  // relationship entries.
  @Option
  @Documentation("Nodes relationship file list.")
  private List<String> relationshipFiles;

  @Option
  @Documentation(
      "Whether or not to skip importing relationships that refers to missing node ids, i.e. either start or end node id/group referring to node that wasn't specified by the node input data. Skipped relationships will be logged, containing at most number of entities specified by bad-tolerance, unless otherwise specified by skip-bad-entries-logging option.")
  private boolean skipBadRelationships;

  // When true, "--force" is the last argument added.
  @Option
  @Documentation("Force insert.")
  private boolean force;

  // When true, "--verbose" is added just before any force flag.
  @Option
  @Documentation("Force insert.")
  private boolean verbose;

  // Gates the four CSV fields below: they are shown only when this is true, and the tool emits
  // delimiter, array delimiter, quote and encoding arguments only when it is set.
  @Option
  @Documentation("Configure CSV format.")
  private boolean customCsvFormat;

  // Empty input falls back to the comma-format default rather than this default; longer input is
  // trimmed to its first character by the tool.
  @Option
  @ActiveIf(target = "customCsvFormat", value = "true")
  @DefaultValue(",")
  @Documentation(
      "Delimiter character between values in CSV data. In case multi-char string is entered, only first symbol would be used.")
  private String delimiter;

  @Option
  @ActiveIf(target = "customCsvFormat", value = "true")
  @DefaultValue(";")
  @Documentation(
      "Delimiter character between array elements within a value in CSV data. In case multi-char string is entered, only first symbol would be used.")
  private String arrayDelimiter;

  // Follows the same length rule as the delimiters: empty uses the comma-format quote character,
  // and longer input keeps only its first character.
  @Option
  @ActiveIf(target = "customCsvFormat", value = "true")
  @DefaultValue("\"")
  @Documentation("Character to treat as quotation character for values in CSV data.")
  private String quote;

  // Sent as "--input-encoding=" with the value unchanged.
  @Option
  @ActiveIf(target = "customCsvFormat", value = "true")
  @DefaultValue("UTF-8")
  @Documentation("Character set that input data is encoded in.")
  private String encoding;

}
