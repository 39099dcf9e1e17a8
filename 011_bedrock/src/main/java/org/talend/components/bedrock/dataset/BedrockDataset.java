/*
 * Holds a Bedrock dataset configuration: a datastore with the connection settings plus a model id.
 * The annotations let the component framework render it as a form, and model suggestions are
 * computed from the chosen datastore.
 */
package org.talend.components.bedrock.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.bedrock.datastore.BedrockDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataSet("BedrockDataset")
@GridLayouts({
    // The main layout shows the datastore and then the model id. The Advanced tab shows only the
    // datastore, so its advanced options appear there.
    @GridLayout({@GridLayout.Row("datastore"), @GridLayout.Row("modelId")}),
    @GridLayout(names = "Advanced", value = {@GridLayout.Row("datastore")})
})
@Documentation("Bedrock dataset.")
public class BedrockDataset implements Serializable {
  @Option
  @Documentation("Bedrock dataset.")
  private BedrockDatastore datastore;

  // The suggestion action receives the current datastore as its parameter, so the datastore must
  // be filled in before model ids can be suggested.
  @Option
  @Documentation("Module id.")
  @Suggestable(
      value = "ACTION_SUGGESTION_MODELS",
      parameters = {"datastore"})
  private String modelId;

  public BedrockDatastore getDatastore() {
    return datastore;
  }

  // Lombok's @Data skips generating a setter when a method with this name already exists. This
  // version returns the instance so calls can be chained.
  public BedrockDataset setDatastore(final BedrockDatastore datastore) {
    this.datastore = datastore;
    return this;
  }
}
