/*
 * Top-level processor options: the rule dataset and a hidden, read-only test-mode flag.
 */
package org.talend.components.dataqualityrule.processor;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.dataqualityrule.dataset.DQRuleDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.Hidden;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.ReadOnly;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@GridLayout({@GridLayout.Row({"dataset"}), @GridLayout.Row({"isTest"})})
@Documentation("The configuration of dataquality rule processor.")
public class DQRuleProcessorConfiguration implements Serializable {
    // Must be set before the processor starts, since its init reads the selection and datastore
    // through it.
    @Option
    @Documentation("DataqualityRule dataset.")
    private DQRuleDataset dataset;

    // When true, the processor's init accepts an empty variable mapping instead of throwing.
    @Option
    @ReadOnly
    @Hidden
    @Documentation("Is test mode.")
    private boolean isTest = false;

}
