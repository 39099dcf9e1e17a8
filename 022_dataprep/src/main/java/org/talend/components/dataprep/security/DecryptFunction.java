/*
 * Decrypts a string through a vault call only when it starts with the vault prefix; any other text
 * passes through unchanged. For prefixed text it gets a valid vault token from the manager, which
 * refreshes an expired one, then passes endpoint, token and text on.
 */
package org.talend.components.dataprep.security;

import lombok.RequiredArgsConstructor;

/**
 * Configures lazily decrypt function with all needed parameters.
 */
@RequiredArgsConstructor
public class DecryptFunction {

    private static final String VAULT_START = "vault:v1:";

    private final String vaultEndpoint;

    private final TokenManager<VaultToken> tokens;

    private final VaultDecryptFunction vaultFunction;

    public String decrypt(final String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        VaultToken token = tokens.getValidToken();
        return vaultFunction.decrypt(vaultEndpoint, token, text);
    }

    private boolean isEncrypted(final String text) {
        // Null counts as not encrypted, so decrypt returns null for null input.
        return text != null && text.startsWith(VAULT_START);
    }

    @FunctionalInterface
    public interface VaultDecryptFunction {

        String decrypt(final String endpoint, final VaultToken token, final String text);
    }
}
