/*
 * Holds the single option of the Encrypt component, the action that PGPCommonService maps to
 * producer options. It defaults to Encrypt, which needs only public keys, while Sign and
 * EncryptAndSign also read the private key.
 */
package org.talend.components.pgp.encrypt;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row({ "action" }) })
@Documentation("Configuration for the Encrypt.")
public class PGPEncryptConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Encrypt action.")
    private BehaviorEnum action = BehaviorEnum.Encrypt;

    public enum BehaviorEnum {
        Encrypt, EncryptAndSign, Sign
    }
}
