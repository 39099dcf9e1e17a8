/*
 * Login and password options of a datastore authentication, each required and laid out on its own
 * form row, with chained setters from Accessors(chain = true) so every setter returns the object.
 */
package org.talend.components.dataprep.datastore.authentication;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Login and password sent to the Dataprep login endpoint to obtain a JWT.
 */
@Data
@Accessors(chain = true)
@GridLayout({ //
        @GridLayout.Row({ "username" }), //
        @GridLayout.Row({ "password" }) })
@Documentation("Dataprep server authentication by login and password.")
public class BasicAuthentication implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Required
    @Documentation("Login.")
    private String username;

    @Option
    @Required
    @Credential
    @Documentation("Password.")
    private String password;

}
