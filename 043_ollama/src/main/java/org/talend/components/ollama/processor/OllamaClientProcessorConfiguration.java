/*
 * Wraps the dataset as the processor's single configuration option, which the processor
 * constructor binds through @Option("configuration"). Both the main and Advanced layouts contain
 * only the dataset row.
 */
package org.talend.components.ollama.processor;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.ollama.dataset.OllamaDataset;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Version(1)
@Getter
@Setter
@GridLayouts({ @GridLayout(@GridLayout.Row("dataset")), @GridLayout(names = "Advanced", value = @GridLayout.Row("dataset")) })
@Documentation("Configuration for tOllamaClient.")
@Accessors(chain = true)
public class OllamaClientProcessorConfiguration implements Serializable {

    // The processor reads host, model, prompt, column and timeout through this field, so it must
    // be set before init runs.
    @Option
    @Documentation("Ollama dataset.")
    private OllamaDataset dataset;
}
