/*
 * Options of the Bigtable Output: the dataset to write to and whether each incoming record is
 * written or deleted, laid out one per row in the form.
 */
package org.talend.components.bigtable.output;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.bigtable.dataset.BigtableDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({
        @GridLayout.Row({ "dataset" }),
        @GridLayout.Row({ "actionOnData" })
})
@Documentation("Bigtable Output properties.")
public class BigtableOutputConfiguration implements Serializable {

    @Option
    @Documentation("Bigtable dataset.")
    private BigtableDataset dataset;

    @Option
    @Documentation("INSERT writes the cells of each record; DELETE deletes the record's row.")
    private ActionOnData actionOnData = ActionOnData.INSERT;

    public enum ActionOnData {
        INSERT,
        DELETE
    }
}
