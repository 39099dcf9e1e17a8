/*
 * Holds the Gemini connection settings: the API key on the main form, and the URL base and API
 * version under Advanced, both with default values. The form is checked by the GEMINI_HEALTH_CHECK
 * action, and Lombok generates getters and setters that return the object so calls can be chained.
 */
package org.talend.components.gemini.datastore;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.gemini.common.GeminiConstants;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * chain = true makes each setter return this.
 */
@Getter
@Setter
@Accessors(chain = true)
@DataStore("GeminiDatastore")
@GridLayouts({
        // The main form shows only the key; the two defaults stay under Advanced.
        @GridLayout({
                @GridLayout.Row({ "apiKey" })
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row({ "base" }),
                @GridLayout.Row({ "apiVersion" }),
        }) })
@Checkable("GEMINI_HEALTH_CHECK")
@Documentation("Gemini datastore.")
public class GeminiDatastore implements Serializable {

    // Shown as a credential widget, so the key is not displayed as plain text.
    @Option
    @Required
    @Credential
    @Documentation("API key.")
    private String apiKey;

    // The request path (version, models/<model>, endpoint) is appended to this base.
    @Option
    @Required
    @Documentation("URL base of the request.")
    private String base = GeminiConstants.GEMINI_BASE;

    // Defaults to GeminiConstants.GEMINI_VERSION when left unchanged.
    @Option
    @Required
    @Documentation("Gemini API version.")
    private String apiVersion = GeminiConstants.GEMINI_VERSION;

}
