/*
 * Holds the profile file path and the profile name for reading AWS credentials from a named
 * profile, shown side by side in one UI row; Lombok adds the accessors and equality.
 */
package org.talend.components.awsv2.common.connection;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@NoArgsConstructor
@GridLayout({ @GridLayout.Row({ "profilePath", "profileName" }) })
public class ProfileCredentialConfiguration implements Serializable {

    @Option
    @Documentation("Path to AWS profile file.")
    @Path
    private String profilePath;

    @Option
    @Documentation("Profile name for AWS credentials.")
    private String profileName;

    // Copies both fields from another instance; on null it returns early, leaving both fields null
    // as the no-argument constructor does.
    public ProfileCredentialConfiguration(ProfileCredentialConfiguration other) {
        if (other == null) {
            return;
        }
        this.profilePath = other.profilePath;
        this.profileName = other.profileName;
    }
}
