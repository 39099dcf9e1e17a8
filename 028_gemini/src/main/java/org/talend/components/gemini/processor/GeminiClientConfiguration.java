/*
 * The Gemini processor's configuration, which wraps a single Gemini dataset under the "dataset"
 * key.
 */
package org.talend.components.gemini.processor;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.gemini.dataset.GeminiDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@GridLayouts({
    // The dataset is placed in both the main and the Advanced layouts.
    @GridLayout(@GridLayout.Row(value = "dataset")),
    @GridLayout(names = "Advanced", value = @GridLayout.Row(value = {"dataset"}))
})
@Documentation("Gemini Client Configuration.")
public class GeminiClientConfiguration implements Serializable {

    @Option
    @Documentation("Gemini dataset.")
    private GeminiDataset dataset;

}
