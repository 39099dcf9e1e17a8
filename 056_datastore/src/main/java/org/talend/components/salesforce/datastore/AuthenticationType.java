package org.talend.components.salesforce.datastore;

/**
 * How the connection signs in. The constant names are the values the ActiveIf conditions compare with.
 */
public enum AuthenticationType {
    /**
     * A rename has to be matched in every condition that names the old value.
     */
    OAuth,
    Basic
}
