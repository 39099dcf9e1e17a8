/*
 * Lists the credential modes a Bedrock datastore can use. Each constant carries a string identical
 * to its own name.
 */
package org.talend.components.bedrock.datastore;

public enum CredentialProviderType {
    STATIC_CREDENTIALS("STATIC_CREDENTIALS"),
    INHERIT_CREDENTIALS("INHERIT_CREDENTIALS"),
    WEB_TOKEN("WEB_TOKEN"),
    PROFILE_INHERIT_CREDENTIALS("PROFILE_INHERIT_CREDENTIALS"),
    API_KEY("API_KEY");

    /**
     * Set once from the constructor argument, which matches the constant's name in every case.
     */
    private final String value;

    CredentialProviderType(String value) {
        this.value = value;
    }
}
