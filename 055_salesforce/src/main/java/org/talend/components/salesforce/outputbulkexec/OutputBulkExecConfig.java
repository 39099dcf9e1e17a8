/*
 * Holds the configuration of the Salesforce output bulk execution component, which only wraps the
 * bulk execution settings in a single UI row so they show as one nested form.
 */
package org.talend.components.salesforce.outputbulkexec;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.salesforce.bulkexec.BulkExecConfig;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Lombok generates the accessors, equals and hashCode the framework uses to read and compare this
 * configuration.
 */
@Data
@GridLayout({ @GridLayout.Row({ "bulkExecConfig" }) })
@Documentation("Salesforce output bulk execution configuration.")
public class OutputBulkExecConfig implements Serializable {

    // Starts with a new instance, so the nested settings are never null even before the user fills
    // anything in.
    @Option
    @Documentation("Bulk execution settings.")
    private BulkExecConfig bulkExecConfig = new BulkExecConfig();
}
