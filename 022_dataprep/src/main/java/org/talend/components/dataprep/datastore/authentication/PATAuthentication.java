/*
 * Holds the PAT credential for the Dataprep server as a serializable configuration bean, and
 * Lombok generates accessors, equals, hashCode and toString for it. Setters are chainable because
 * each one returns the instance.
 */
package org.talend.components.dataprep.datastore.authentication;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Accessors(chain = true)
@GridLayout({ //
        // The form has a single row, and that row holds only the pat option.
        @GridLayout.Row({ "pat" }) })
@Documentation("Dataprep server authentication by login and PAT.")
public class PATAuthentication implements Serializable {

    // The option is required and shown as a masked credential. Both the field initializer and the
    // UI default are an empty string, so a freshly built instance never holds null here.
    @Option
    @Required
    @Credential
    @Documentation("PAT.")
    @DefaultValue("")
    private String pat = "";

}
