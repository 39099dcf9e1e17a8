/*
 * Options for the SOAP input: the dataset and an optional batch size. The basic form shows only
 * the dataset, and the advanced form adds the batch size.
 */
package org.talend.components.salesforce.marketing.source;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.salesforce.marketing.dataset.SFMSoapDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Max;
import org.talend.sdk.component.api.configuration.constraint.Min;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Chained accessors make each setter return this, so setters can be strung together.
 */
@Getter
@Setter
@Accessors(chain = true)
@GridLayouts({
        @GridLayout(value = {
                @GridLayout.Row("dataset")
        }),
        @GridLayout(names = GridLayout.FormType.ADVANCED, value = {
                @GridLayout.Row("dataset"),
                @GridLayout.Row("batchSize")
        })
})
@Documentation("Salesforce marketing soap Input.")
public class SFMSoapInputConfiguration implements Serializable {

    @Option
    @Documentation("Salesforce marketing soap dataset.")
    private SFMSoapDataset dataset;

    // Limited to 0 through 2500 by the UI constraints; null leaves the batch size out of retrieve
    // requests.
    @Min(0)
    @Max(2500)
    @Option
    @Documentation("Batch size.")
    private Integer batchSize;

}
