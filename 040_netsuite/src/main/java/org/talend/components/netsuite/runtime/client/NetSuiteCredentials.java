package org.talend.components.netsuite.runtime.client;

/**
 * Login credentials of a NetSuite connection. Only the type is used in this repository ({@code ConnectionConfig}).
 */
public class NetSuiteCredentials {
}
