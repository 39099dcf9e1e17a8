/*
 * Holds a Tableau access token as a name and secret pair, used by the connection when token
 * authentication is selected. Lombok generates private fields, getters, chained setters and
 * equality.
 */
package org.talend.components.tableau.hyper.datastore;

import static lombok.AccessLevel.PRIVATE;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Accessors(chain = true)
@FieldDefaults(level = PRIVATE)
@GridLayout({
        // Name and secret share a single form row.
        @GridLayout.Row({ "tokenName", "tokenSecret" }),
})
public class AccessTokenAuth implements Serializable {

    @Option
    @Documentation("Access Token Name.")
    private String tokenName;

    // Credential marks the secret so the UI masks its value.
    @Credential
    @Option
    @Documentation("Access Token Secret.")
    private String tokenSecret;
}
