/*
 * Holds the connection settings a Stewardship dataset needs: a required base URL, a required token
 * shown as a credential field, and an attempt limit placed on the Advanced tab. Lombok generates
 * getters and chained setters, so each setter returns the instance and calls can be strung
 * together.
 */
package org.talend.components.stewardship.datastore;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Min;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@DataStore("StewardshipDatastore")
@GridLayout({
        @GridLayout.Row({"url"}),
        @GridLayout.Row({"token"})
})
@GridLayout(names = "Advanced", value = {
        @GridLayout.Row({"maxAttempts"})
})
@Documentation("Stewardship connection.")
@Getter
@Setter
@Accessors(chain = true)
public class StewardshipDatastore implements Serializable {

    @Option
    @Required
    @Documentation("URL base of the request.")
    private String url;

    @Option
    @Required
    @Credential
    @Documentation("API key.")
    private String token;

    // Must be at least 1. The field initializer and the UI default both give 2, so an instance
    // built in code without the UI starts at the same value as one built from the form.
    @Option
    @Documentation("Maximum number of attempts.")
    @Min(1)
    @DefaultValue("2")
    private int maxAttempts = 2;
}
