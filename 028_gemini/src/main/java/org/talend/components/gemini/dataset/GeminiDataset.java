/*
 * Declares the Gemini dataset: a datastore plus a nested configuration holding the endpoint, model
 * and prompt and the HTTP response handling options, laid out across the main and Advanced UI
 * tabs. Model suggestions come from a SUGGEST_MODEL action that receives the datastore. Changes to
 * the configuration or datastore feed an UPDATE_OUTPUTS action. The defaults target the
 * generateContent endpoint with its matching JSON body and selector. Setters are chained and
 * return the object itself.
 */
package org.talend.components.gemini.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.gemini.common.GeminiConstants;
import org.talend.components.gemini.datastore.GeminiDatastore;
import org.talend.components.http.configuration.Format;
import org.talend.components.http.configuration.Param;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.action.Updatable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.TextArea;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@DataSet("GeminiDataset")
@GridLayouts({
        // Both tabs show datastore and configuration; the nested class decides which of its own
        // fields appear in each tab.
        @GridLayout({
                @GridLayout.Row("datastore"),
                @GridLayout.Row("configuration")
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row("datastore"),
                @GridLayout.Row("configuration")
        })
})
@Documentation("Gemini dataset.")
@Accessors(chain = true)
public class GeminiDataset implements Serializable {

    @Option
    @Documentation("Gemini datastore.")
    private GeminiDatastore datastore;

    // The UPDATE_OUTPUTS action receives the current configuration and datastore as its
    // parameters.
    @Updatable(after = "outputKeyValuePairs",
            value = "UPDATE_OUTPUTS",
            parameters = {"configuration", "datastore" })
    @Option
    @Documentation("Dataset configuration of the component.")
    private DatasetConfiguration configuration = new DatasetConfiguration();

    @GridLayouts({
            @GridLayout({
                    @GridLayout.Row("model"),
                    @GridLayout.Row("prompt")
            }),
            @GridLayout(names = "Advanced", value = {
                    @GridLayout.Row("endpoint"),
                    @GridLayout.Row("useJSON"),
                    @GridLayout.Row("jsonValue"),
                    @GridLayout.Row({ "format", "selector" }),
                    @GridLayout.Row("outputKeyValuePairs"),
                    @GridLayout.Row("keyValuePairs")
            })
    })
    @Getter
    @Setter
    @Documentation("Gemini dataset configuration.")
    @Accessors(chain = true)
    public static class DatasetConfiguration implements Serializable {

        // The endpoint default pairs with the jsonValue and selector defaults below. Switching
        // endpoints means changing those too, for example countTokens goes with JSON_COUNT_TOKENS
        // and .totalTokens.
        @Option
        @Required
        @Documentation("Gemini endpoint.")
        private String endpoint = GeminiConstants.ENDPOINT_GENERATE_CONTENT;

        // The path ../../datastore climbs out of DatasetConfiguration to the outer dataset's
        // datastore, which is passed to the suggestion action.
        @Suggestable(value = "SUGGEST_MODEL",
                parameters = { "../../datastore" })
        @Required
        @Option
        @Documentation("Gemini model.")
        private String model;

        @Option
        @TextArea
        @Documentation("Gemini prompt.")
        private String prompt;

        // jsonValue is shown only when this is true, although it always holds the generate
        // template as its value.
        @Option
        @Documentation("Define custom JSON request body.")
        private boolean useJSON = false;

        @Option
        @TextArea
        @ActiveIf(target = "useJSON", value = "true")
        @Documentation("JSON content of the body.")
        private String jsonValue = GeminiConstants.JSON_GENERATE;

        // The default is set twice: DefaultValue covers the UI, and the field initializer covers
        // instances built in code. selector below does the same.
        @Option
        @Required
        @DefaultValue("JSON")
        @Documentation("Format of the body's answer.")
        private Format format = Format.JSON;

        @Option
        @Documentation("JSONPointer/DSSL selector to compute only a sub part of a response document (JSON).")
        @ActiveIf(target = "format", value = "JSON")
        @DefaultValue(GeminiConstants.SELECTOR_GENERATE)
        private String selector = GeminiConstants.SELECTOR_GENERATE;

        @Option
        @Documentation("Create key/value pairs to help the creation of a kind of context that will be used in HTTP calls.")
        @ActiveIf(target = "format", value = "JSON")
        @DefaultValue("false")
        private boolean outputKeyValuePairs = false;

        // ActiveIfs joins both conditions, so these entries appear only when the format is JSON
        // and outputKeyValuePairs is on.
        @Option
        @Documentation("New entries to add in the context.")
        @ActiveIfs({
                @ActiveIf(target = "format", value = "JSON"),
                @ActiveIf(target = "outputKeyValuePairs", value = "true")
        })
        private List<Param> keyValuePairs = new ArrayList<>();

    }

}
