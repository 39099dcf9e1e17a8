/*
 * Holds what the output processor needs: the target dataset and the write operation. The dataset
 * appears on both the main and the advanced form, so its advanced options, such as the partition,
 * stay reachable.
 */
package org.talend.components.milvus.output;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.milvus.common.OutputOperation;
import org.talend.components.milvus.dataset.MilvusDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({
  @GridLayout({@GridLayout.Row({"dataset"}), @GridLayout.Row({"operation"})}),
  @GridLayout(
      names = GridLayout.FormType.ADVANCED,
      value = {@GridLayout.Row({"dataset"})})
})
@Documentation("Milvus Output Configuration.")
public class MilvusOutputConfiguration implements Serializable {

  @Option
  @Documentation("Milvus Dataset.")
  private MilvusDataset dataset;

  // Defaults to INSERT, so a new configuration adds rows and removes nothing.
  @Option
  @Documentation("Data Operation.")
  private OutputOperation operation = OutputOperation.INSERT;
}
