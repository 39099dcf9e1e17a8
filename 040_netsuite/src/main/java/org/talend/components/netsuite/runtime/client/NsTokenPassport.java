package org.talend.components.netsuite.runtime.client;

/**
 * Token-based authentication passport of a NetSuite connection. Only the type is used in this repository
 * ({@code ConnectionConfig}).
 */
public class NsTokenPassport {
}
