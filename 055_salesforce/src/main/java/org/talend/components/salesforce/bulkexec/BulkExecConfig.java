/*
 * Holds the options of the Salesforce bulk execution: the dataset, the action (INSERT unless set),
 * and, for UPSERT, the external id field and whether results carry the upsert key.
 */
package org.talend.components.salesforce.bulkexec;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.salesforce.configuration.OutputAction;
import org.talend.components.salesforce.dataset.SFDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ //
        // Rows follow the field order; the two upsert options share the last row.
        @GridLayout.Row({ "dataset" }), //
        @GridLayout.Row({ "outputAction" }), //
        @GridLayout.Row({ "upsertKeyColumn", "outputUpsertKey" }) //
})
@Documentation("Salesforce bulk execution configuration.")
public class BulkExecConfig implements Serializable {

    @Option
    @Documentation("Dataset.")
    private SFDataset dataset = new SFDataset();

    @Option
    @Documentation("Action.")
    private OutputAction outputAction = OutputAction.INSERT;

    // Shown only for UPSERT; for other actions it keeps whatever it holds, null unless set.
    @Option
    @ActiveIf(target = "outputAction", value = "UPSERT")
    @Documentation("External id field of the upsert.")
    private String upsertKeyColumn;

    @Option
    @ActiveIf(target = "outputAction", value = "UPSERT")
    @Documentation("Give the upsert key value in the result rows.")
    private boolean outputUpsertKey;
}
