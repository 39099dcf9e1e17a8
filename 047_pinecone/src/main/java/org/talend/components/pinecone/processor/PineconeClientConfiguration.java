/*
 * Wraps a single PineconeDataset as the processor's configuration, which PineconeClient receives
 * under the option name "configuration" and reads through getDataset. The dataset row appears in
 * both the main and the Advanced layout, so each view shows the dataset fields assigned to it
 * there.
 */
package org.talend.components.pinecone.processor;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.pinecone.dataset.PineconeDataset;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Version // default version is 1, if some configuration changes happen between 2 versions you can add a migrationHandler
@Getter
@Setter
@Accessors(chain = true)
@GridLayouts({
    @GridLayout(@GridLayout.Row("dataset")),
    @GridLayout(names = "Advanced", value = @GridLayout.Row("dataset")),
})
@Documentation("Pinecone client configuration.")
public class PineconeClientConfiguration implements Serializable {

  @Option
  @Documentation("Pinecone dataset.")
  private PineconeDataset dataset;
}
