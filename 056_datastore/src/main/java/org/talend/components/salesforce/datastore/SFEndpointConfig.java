/*
 * Holds the Salesforce service URL as a required, pattern-checked option nested in the connection
 * datastore.
 */
package org.talend.components.salesforce.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Pattern;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout(value = {
        @GridLayout.Row({ "endpoint" })
})
@Documentation("Salesforce endpoint configuration.")
public class SFEndpointConfig implements Serializable {

    @Option
    @Required
    @Pattern("^https?://.+\\S$")
    @Documentation("Salesforce service endpoint.")
    private String endpoint = "https://login.salesforce.com/services/oauth2";

}
