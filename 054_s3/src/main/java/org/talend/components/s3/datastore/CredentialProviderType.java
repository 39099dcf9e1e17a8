/*
 * Enumerates four credential provider choices for S3: static, inherited, web token and
 * profile-inherited credentials. The constants carry only documentation annotations and no
 * behaviour.
 */
package org.talend.components.s3.datastore;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Enum representing the types of credential providers for Amazon S3.")
public enum CredentialProviderType {

    @Documentation("Static credentials.")
    STATIC_CREDENTIALS,

    @Documentation("Inherit credentials.")
    INHERIT_CREDENTIALS,

    @Documentation("Web token.")
    WEB_TOKEN,

    @Documentation("Profile inherit credentials.")
    PROFILE_INHERIT_CREDENTIALS

}
