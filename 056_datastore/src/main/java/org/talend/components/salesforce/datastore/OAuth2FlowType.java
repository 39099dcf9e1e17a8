package org.talend.components.salesforce.datastore;

/**
 * OAuth 2.0 flow used when the authentication type is OAuth.
 */
public enum OAuth2FlowType {
    /**
     * The only constant, so this is the one OAuth flow that can be selected.
     */
    JWT_Flow
}
