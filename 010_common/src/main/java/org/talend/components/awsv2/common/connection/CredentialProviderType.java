/*
 * Enumerates the four credential provider modes; each constant stores a string equal to its own
 * name, and the same strings appear as constants in Contexts.
 */
package org.talend.components.awsv2.common.connection;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Enum representing the types of credential providers for Amazon S3.")
public enum CredentialProviderType {

  STATIC_CREDENTIALS("STATIC_CREDENTIALS"),
  INHERIT_CREDENTIALS("INHERIT_CREDENTIALS"),
  WEB_TOKEN("WEB_TOKEN"),
  PROFILE_INHERIT_CREDENTIALS("PROFILE_INHERIT_CREDENTIALS");

  private final String value;

  CredentialProviderType(String value) {
    this.value = value;
  }
}
