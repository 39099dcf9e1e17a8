/*
 * Holds the connection settings: the API key on the main tab, and the base address and API version
 * on Advanced, with defaults from ClaudeConstants. The CLAUDE_HEALTH_CHECK action lets the UI test
 * these values. The dataset embeds this class and passes it to its suggestion and update actions.
 */
package org.talend.components.claude.datastore;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.claude.common.ClaudeConstants;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@DataStore("ClaudeDatastore")
@GridLayouts({
        @GridLayout({
                @GridLayout.Row({ "apiKey" })
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row({ "base" }),
                @GridLayout.Row({ "apiVersion" }),
        }) })
@Checkable("CLAUDE_HEALTH_CHECK")
@Documentation("Claude datastore.")
public class ClaudeDatastore implements Serializable {

    // Required and has no default. The Credential widget makes the UI mask it.
    @Option
    @Required
    @Credential
    @Documentation("API key.")
    private String apiKey;

    // Required base address, starting from CLAUDE_BASE.
    @Option
    @Required
    @Documentation("URL base of the request.")
    private String base = ClaudeConstants.CLAUDE_BASE;

    // Required version value, starting from CLAUDE_VERSION and editable without code changes.
    @Option
    @Required
    @Documentation("Anthropic version.")
    private String apiVersion = ClaudeConstants.CLAUDE_VERSION;

}
