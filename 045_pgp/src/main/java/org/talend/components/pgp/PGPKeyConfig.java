package org.talend.components.pgp;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.configuration.ui.widget.TextArea;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The keys of the PGP components. Each one is either ASCII-armored key text or the path of a key file
 * (armored or binary).
 */
@Data
@GridLayout({
        @GridLayout.Row({ "publicKey" }),
        @GridLayout.Row({ "privateKey" })
})
@Documentation("PGP keys: armored key text or the path of a key file.")
public class PGPKeyConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    // This may hold several key rings, and all of them are used as recipients or as verification
    // certificates.
    @Option
    @TextArea
    @Documentation("Public key(s): the recipients to encrypt for, or the signers to validate.")
    private String publicKey;

    // Marked as a credential because it can hold the secret key text itself, not only a path.
    @Option
    @TextArea
    @Credential
    @Documentation("Private (secret) key to decrypt or sign with, unlocked with the passphrase.")
    private String privateKey;

}
