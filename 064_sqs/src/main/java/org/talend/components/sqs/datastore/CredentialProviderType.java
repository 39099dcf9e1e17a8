/*
 * Credential source choices. SqsDatastore shows its static or profile sub-form according to the
 * selected value.
 */
package org.talend.components.sqs.datastore;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Enum representing the types of credential providers for Amazon SQS.")
public enum CredentialProviderType {

    @Documentation("Static credentials.")
    STATIC_CREDENTIALS,

    @Documentation("Inherit credentials.")
    INHERIT_CREDENTIALS,

    @Documentation("Profile inherit credentials.")
    PROFILE_INHERIT_CREDENTIALS;

}
