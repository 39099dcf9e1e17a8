/*
 * Bundles a rule datastore with the rule selection and mapping configuration into one serializable
 * dataset, with the datastore row shown above the configuration row.
 */
package org.talend.components.dataqualityrule.dataset;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.dataqualityrule.datastore.DQRuleDatastore;
import org.talend.components.dataqualityrule.processor.DQRuleConfiguration;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Setters return this through chained accessors, so a dataset can be built in one expression.
 */
@Getter
@Setter
@Accessors(chain = true)
@Version(1)
@GridLayout({@GridLayout.Row({"datastore"}), @GridLayout.Row({"configuration"})})
@Documentation("The dataquality rule dataset.")
public class DQRuleDataset implements Serializable {
    @Option
    @Documentation("The dataquality rule datastore.")
    private DQRuleDatastore datastore;

    // Starts non-null so the selection and mapping can be read before any is set, while the
    // datastore has no default.
    @Option
    @Documentation("The dataquality rule configuration.")
    private DQRuleConfiguration configuration = new DQRuleConfiguration();
}
