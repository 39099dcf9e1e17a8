/*
 * Describes the component's dataset: a datastore plus a configuration holding the endpoint, model,
 * prompt, an optional custom JSON body and the rules for reading the answer. The layouts put model
 * and prompt on the main tab and the request and response controls on Advanced. The defaults form
 * one consistent set for the messages endpoint, made of its path, body template and text selector.
 * Using the count-tokens endpoint needs the matching template and selector from ClaudeConstants to
 * be set alongside it.
 */
package org.talend.components.claude.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.claude.common.ClaudeConstants;
import org.talend.components.claude.datastore.ClaudeDatastore;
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

/**
 * Lombok generates chained setters that return this, so configuration calls can be strung
 * together.
 */
@Getter
@Setter
@Accessors(chain = true)
@DataSet("ClaudeDataset")
@GridLayouts({
        @GridLayout({
                @GridLayout.Row({ "datastore" }),
                @GridLayout.Row({ "configuration" })
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row({ "datastore" }),
                @GridLayout.Row({ "configuration" })
        })
})
@Documentation("Claude dataset.")
public class ClaudeDataset implements Serializable {

    // Connection settings, which the model suggestion and update actions also receive.
    @Option
    @Documentation("Claude datastore.")
    private ClaudeDatastore datastore;

    // A button placed after outputKeyValuePairs calls the UPDATE_OUTPUTS action with configuration
    // and datastore, and the object it returns updates this configuration.
    @Updatable(after = "outputKeyValuePairs", value = "UPDATE_OUTPUTS", parameters = { "configuration", "datastore" })
    @Option
    @Documentation("Dataset configuration of the component.")
    private DatasetConfiguration configuration = new DatasetConfiguration();

    // The model and prompt are read by DSSLClaudeConfigDictionary, while the remaining fields
    // describe the endpoint, the body and the response handling.
    @Getter
    @Setter
    @Accessors(chain = true)
    @Documentation("Claude dataset configuration.")
    @GridLayouts({
            @GridLayout({
                    @GridLayout.Row({ "model" }),
                    @GridLayout.Row({ "prompt" })
            }),
            @GridLayout(names = "Advanced", value = {
                    @GridLayout.Row({ "endpoint" }),
                    @GridLayout.Row({ "useJSON" }),
                    @GridLayout.Row({ "jsonValue" }),
                    @GridLayout.Row({ "format", "selector" }),
                    @GridLayout.Row({ "outputKeyValuePairs" }),
                    @GridLayout.Row({ "keyValuePairs" }),
            })
    })
    public static class DatasetConfiguration implements Serializable {

        // Defaults to the messages path. Keep it consistent with jsonValue and selector, because
        // each endpoint has its own template and selector in ClaudeConstants.
        @Option
        @Required
        @Documentation("Claude endpoint.")
        private String endpoint = ClaudeConstants.ENDPOINT_MESSAGES;

        // The choices come from SUGGEST_MODEL, which receives the dataset's datastore so it can
        // use the key and base.
        @Suggestable(value = "SUGGEST_MODEL", parameters = { "../../datastore" })
        @Required
        @Option
        @Documentation("Claude model.")
        private String model;

        // Optional system prompt, placed in the template's system field after JSON escaping.
        @Option
        @TextArea
        @Documentation("Claude prompt.")
        private String prompt;

        // Shows jsonValue for editing when true.
        @Option
        @Documentation("Define custom JSON request body.")
        private boolean useJSON = false;

        // Defaults to the messages template, which includes max_tokens. The count-tokens template
        // leaves it out.
        @Option
        @TextArea
        @ActiveIf(target = "useJSON", value = "true")
        @Documentation("JSON content of the body.")
        private String jsonValue = ClaudeConstants.JSON_MESSAGES;

        // The field default and @DefaultValue agree, so new objects and the UI both start with
        // JSON.
        @Option
        @Required
        @DefaultValue("JSON")
        @Documentation("Format of the body's answer.")
        private Format format = Format.JSON;

        // Applied to a JSON answer. The default returns only the first content block's text
        // instead of the whole response document.
        @Option
        @Documentation("JSONPointer/DSSL selector to compute only a sub part of a response document (JSON).")
        @ActiveIf(target = "format", value = "JSON")
        @DefaultValue(ClaudeConstants.SELECTOR_MESSAGES)
        private String selector = ClaudeConstants.SELECTOR_MESSAGES;

        // Enables the keyValuePairs list, and is itself shown only for JSON format.
        @Option
        @Documentation("Create key/value pairs to help the creation of a kind of context that will be used in HTTP calls.")
        @ActiveIf(target = "format", value = "JSON")
        @DefaultValue("false")
        private boolean outputKeyValuePairs = false;

        // Starts empty and is shown only when format is JSON and outputKeyValuePairs is true, with
        // both conditions required.
        @Option
        @Documentation("New entries to add in the context.")
        @ActiveIfs({
                @ActiveIf(target = "format", value = "JSON"),
                @ActiveIf(target = "outputKeyValuePairs", value = "true")
        })
        private List<Param> keyValuePairs = new ArrayList<Param>();

    }
}
