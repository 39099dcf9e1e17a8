// Stand-in for the maker's shared Azure connection library: only the members 033_ee calls.
package org.talend.components.common.connection.azureblob;

import java.io.Serializable;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

@Data
public class AzureStorageConnectionAccount implements Serializable {

    @Option
    @Documentation("Storage account name.")
    private String accountName;

    @Option
    @Credential
    @Documentation("Account key.")
    private String accountKey;

    @Option
    @Documentation("Protocol.")
    private Protocol protocol = Protocol.HTTPS;
}
