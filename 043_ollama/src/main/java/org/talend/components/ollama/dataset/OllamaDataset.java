/*
 * Defines the dataset: a datastore holding the server address, plus a nested block that chooses
 * the model, prompt, optional input column and timeout. The processor reads these values once at
 * startup and again on each record. The model field asks the SUGGEST_MODEL action for choices and
 * passes it the sibling datastore. The nested class's Advanced layout shows only the timeout.
 */
package org.talend.components.ollama.dataset;

import static org.talend.components.ollama.common.OllamaConstants.SUGGEST_MODEL;
import static org.talend.components.ollama.common.OllamaConstants.TIMEOUT_VALIDATION;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.ollama.datastore.OllamaDatastore;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.action.Validable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.TextArea;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Version(1)
@GridLayouts({ @GridLayout({ @GridLayout.Row("datastore"), @GridLayout.Row("configuration") }),
        @GridLayout(names = "Advanced", value = { @GridLayout.Row("datastore"), @GridLayout.Row("configuration") }) })
@Documentation("Ollama dataset.")
@Accessors(chain = true)
public class OllamaDataset implements Serializable {

    @Option
    @Documentation("Ollama datastore.")
    private OllamaDatastore datastore;

    @Option
    @Documentation("Dataset configuration of the component.")
    private DatasetConfiguration configuration;

    // Creates the nested configuration up front so getConfiguration() is not null before the
    // framework binds options; the datastore stays null until it is set.
    public OllamaDataset() {
        this.configuration = new DatasetConfiguration();
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    @GridLayouts({ @GridLayout({ @GridLayout.Row("inputColumn"), @GridLayout.Row("model"), @GridLayout.Row("prompt") }),
            @GridLayout(names = "Advanced", value = @GridLayout.Row("timeout")) })
    @Documentation("Ollama dataset configuration.")
    public static class DatasetConfiguration implements Serializable {

        // The parameter path climbs out of the nested class to the dataset's datastore field, so
        // the suggestion action receives the configured host.
        @Suggestable(value = SUGGEST_MODEL, parameters = { "../../datastore" })
        @Required
        @Option
        @Documentation("Ollama model.")
        private String model;

        @Option
        @TextArea
        @Required
        @Documentation("Ollama prompt.")
        private String prompt;

        // Empty by default, which puts the processor in prompt-only mode and ignores the incoming
        // record's fields; suggestions are the incoming schema's column names.
        @Option
        @BuiltInSuggestable(BuiltInSuggestable.Name.INCOMING_SCHEMA_ENTRY_NAMES)
        @Documentation("The column name which will be handle.")
        private String inputColumn = "";

        // Milliseconds as text, checked by the TIMEOUT_VALIDATION action and parsed with
        // Long.parseLong when the processor starts, so non-numeric text fails there; the default
        // 60000 is one minute.
        @Option
        @Required
        @Documentation("How long time will waiting for.")
        @Validable(TIMEOUT_VALIDATION)
        private String timeout = "60000";
    }
}
