/*
 * Holds the credential mode names as string constants that match the CredentialProviderType names;
 * the private constructor blocks instantiation.
 */
package org.talend.components.awsv2.common.connection;

public class Contexts {
  public static final String STATIC_CREDENTIALS = "STATIC_CREDENTIALS";
  public static final String INHERIT_CREDENTIALS = "INHERIT_CREDENTIALS";
  public static final String WEB_TOKEN = "WEB_TOKEN";

  public static final String PROFILE_INHERIT_CREDENTIALS = "PROFILE_INHERIT_CREDENTIALS";

  private Contexts() {
  }
}
