/*
 * Describes the connection to the credential provider: the host, a connection timeout, and whether
 * certificate checks are skipped. The source copies each of these fields one-to-one into an HTTP
 * Datastore, and the host becomes the base for the fixed request path.
 */
package org.talend.components.cyberark.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Min;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataStore
@Icon(value = Icon.IconType.CUSTOM, custom = "cyberark")
@GridLayouts(value = {
        @GridLayout({ @GridLayout.Row("host") }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row({ "connectionTimeout" }),
                @GridLayout.Row({ "bypassCertificateValidation" })
        })
})
@Documentation("Cyberark WSC connection.")
public class CyberarkRestDatastore implements Serializable {
    @Option
    @Required
    @Documentation("The host of the CyberArk Central Credential Provider.")
    private String host;

    // Timeout in milliseconds. @Min(0) rejects negative values. The field initializer matches
    // @DefaultValue, so an instance created with the constructor also starts at 30000 ms.
    @Min(0)
    @Option
    @Required
    @Documentation("Connection timeout (ms).")
    @DefaultValue("30000")
    private Integer connectionTimeout = 30000;

    // Passed unchanged to the HTTP datastore's bypassCertificateValidation flag. It is false
    // unless the user turns it on.
    @Option
    @DefaultValue("false")
    @Documentation("Bypass server certificate client validation.")
    private boolean bypassCertificateValidation;
}
