/*
 * Static AWS access key pair of a connection, shown as two form rows; the copy constructor copies
 * both keys, and a null source leaves both null.
 */
package org.talend.components.awsv2.common.connection;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@NoArgsConstructor
@GridLayout({ @GridLayout.Row({ "accessKey" }), @GridLayout.Row({ "secretKey" }) })
public class StaticCredentialConfiguration implements Serializable {

    @Option
    @Documentation("AWS access key ID.")
    private String accessKey;

    // Credential marks the secret key as a masked credential input in the component form.
    @Option
    @Credential
    @Documentation("AWS secret access key.")
    private String secretKey;

    // A null source gives an empty configuration.
    public StaticCredentialConfiguration(final StaticCredentialConfiguration other) {
        if (other == null) {
            return;
        }
        this.accessKey = other.accessKey;
        this.secretKey = other.secretKey;
    }
}
