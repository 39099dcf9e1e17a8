// Stand-in for the maker's shared Azure connection library: only the members 033_ee calls.
package org.talend.components.common.connection.adls;

import java.io.Serializable;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

@Data
public class AdlsGen2Connection implements Serializable {

    @Option
    @Documentation("Authentication method.")
    private AuthMethod authMethod = AuthMethod.SharedKey;

    @Option
    @Documentation("Storage account name.")
    private String accountName;

    @Option
    @Documentation("Endpoint suffix (core.windows.net), or the service URL of an emulator (http://host:port).")
    private String endpointSuffix = "core.windows.net";

    @Option
    @Credential
    @Documentation("Shared key.")
    private String sharedKey;
}
