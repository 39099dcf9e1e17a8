/*
 * Holds the single dataset option for the Claude client processor and lays it out in both the main
 * and the Advanced form, so the same dataset field shows in each view.
 */
package org.talend.components.claude.processor;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.claude.dataset.ClaudeDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@GridLayouts({
    @GridLayout(@GridLayout.Row(value = "dataset")),
    @GridLayout(names = "Advanced", value = @GridLayout.Row(value = {"dataset"}))
})
@Documentation("Claude Client Configuration.")
public class ClaudeClientConfiguration implements Serializable {

    // Source of the datastore, endpoint, output and body settings that ConfigurationTranslator
    // copies into the generic HTTP request configuration.
    @Option
    @Documentation("Claude dataset.")
    private ClaudeDataset dataset;

}
