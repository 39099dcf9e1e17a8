/*
 * Holds the connection settings for the rule service: a required URL and credential token, plus a
 * rule version that an update action fills in. The health-check action named on the class
 * validates the connection. Two hidden flags record test mode and whether a refresh has stored a
 * version.
 */
package org.talend.components.dataqualityrule.datastore;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.dataqualityrule.processor.RuleVersion;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.action.Updatable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.Hidden;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.ReadOnly;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@Version(1)
@DataStore("DQRDatastore")
@GridLayout({@GridLayout.Row({"url"}), @GridLayout.Row({"token"}), @GridLayout.Row("ruleVersion")})
@Checkable("dataStroeHealthCheck")
@Documentation("The dataquality rule datastore.")
public class DQRuleDatastore implements Serializable {
    // Marked as a credential, so the form handles the token as a secret field.
    @Option
    @Required
    @Credential
    @Documentation("Token.")
    private String token;

    @Option
    @Required
    @Documentation("URL base of the request.")
    private String url;

    // Refreshed by the updateRuleVersion action, which receives this field, the object two levels
    // up and the datastore itself as its parameters, in that order.
    @Option
    @Documentation("Rule version.")
    @Updatable(value = "updateRuleVersion", parameters = {".",  "../..", ".."})
    private RuleVersion ruleVersion;

    // Test mode: the URL may be http or local.
    @Option
    @Hidden
    @Documentation("Is test mode.")
    private boolean isTest = false;

    // Set once a refresh has stored a rule version.
    @Option
    @Hidden
    @ReadOnly
    @Documentation("Rules have been refreshed.")
    private boolean hasRefresh = false;

}
