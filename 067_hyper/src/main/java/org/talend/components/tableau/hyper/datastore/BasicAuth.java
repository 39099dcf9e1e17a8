/*
 * Lombok generates getters, setters that return the instance so calls can be chained, and equals
 * and hashCode for both options, and Serializable lets the configuration travel with the
 * component.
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

/**
 * User name and password sign-in to the Tableau server.
 */
@Data
@Accessors(chain = true)
@FieldDefaults(level = PRIVATE)
@GridLayout({
        // Both fields share one row of the form.
        @GridLayout.Row({ "username", "password" }),
})
public class BasicAuth implements Serializable {

    @Option
    @Documentation("User name.")
    private String username;

    // Credential marks the password as a secret, so the form masks it.
    @Credential
    @Option
    @Documentation("Password.")
    private String password;
}
