/*
 * Enumerates two grant types as fixed constants: client credentials and password.
 */
package org.talend.components.jdbc.common;

public enum GrantType {

	CLIENT_CREDENTIALS, PASSWORD;

}
