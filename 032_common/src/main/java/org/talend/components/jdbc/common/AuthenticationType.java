/*
 * Enumerates the three authentication modes as fixed constants: basic, key pair and OAuth.
 */
package org.talend.components.jdbc.common;

public enum AuthenticationType {

	BASIC, KEY_PAIR, OAUTH

}
