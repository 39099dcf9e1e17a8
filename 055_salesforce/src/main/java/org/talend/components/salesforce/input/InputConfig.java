/*
 * Holds the options of the Salesforce input: the dataset, and whether records are read with a SOQL
 * query of one's own. The query options are shown only when manualQuery is true.
 */
package org.talend.components.salesforce.input;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.salesforce.configuration.SOQLConfig;
import org.talend.components.salesforce.dataset.SFDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ //
        @GridLayout.Row({ "dataset" }), //
        @GridLayout.Row({ "manualQuery" }), //
        @GridLayout.Row({ "queryConfig" }) //
})
@Documentation("Salesforce input configuration.")
public class InputConfig implements Serializable {

    @Option
    @Documentation("Dataset.")
    private SFDataset dataset = new SFDataset();

    @Option
    @Documentation("Read with a SOQL query of one's own instead of the module's fields.")
    private boolean manualQuery;

    // Starts non-null and keeps its value while hidden, so readers should check manualQuery before
    // using the query.
    @Option
    @ActiveIf(target = "manualQuery", value = "true")
    @Documentation("SOQL query.")
    private SOQLConfig queryConfig = new SOQLConfig();
}
