/*
 * Describes the data location: a datastore, a required collection, an optional partition, and a
 * schema that the UI fills through a discovery action. The main form shows the datastore, schema
 * and collection, and the partition sits on the advanced form. Suggestion actions receive sibling
 * options through relative paths, so the partition list depends on both the datastore and the
 * collection.
 */
package org.talend.components.milvus.dataset;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.milvus.common.SchemaInfo;
import org.talend.components.milvus.datastore.MilvusDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataSet("MilvusDataset")
@GridLayouts({
  @GridLayout({
    @GridLayout.Row({"datastore"}),
    @GridLayout.Row({"schema"}),
    @GridLayout.Row({"collectionName"})
  }),
  @GridLayout(
      names = GridLayout.FormType.ADVANCED,
      value = {@GridLayout.Row({"partitionName"})})
})
@Documentation("Milvus Dataset.")
public class MilvusDataset implements Serializable {

  @Option
  @Documentation("Milvus Datastore.")
  private MilvusDatastore datastore;

  // Suggestions come from an action that receives the sibling datastore, so the datastore must be
  // set before collections can be listed.
  @Option
  @Documentation("The collection name.")
  @Required
  @Suggestable(
      value = "ACTION_SUGGESTION_COLLECTIONS",
      parameters = {"../datastore"})
  private String collectionName;

  // A blank value means no partition, and the output writers then set none on their requests.
  @Option
  @Documentation("Partition Name.")
  @Suggestable(
      value = "ACTION_SUGGESTION_PARTITION",
      parameters = {"../datastore", "../collectionName"})
  private String partitionName;

  // Each entry supplies a label, a key flag and an original database column name, which the output
  // uses to rename fields and to find the delete key.
  @Option
  @Structure(type = Structure.Type.OUT, discoverSchema = "DISCOVER_SCHEMA")
  @Documentation("Schema.")
  private List<SchemaInfo> schema;
}
