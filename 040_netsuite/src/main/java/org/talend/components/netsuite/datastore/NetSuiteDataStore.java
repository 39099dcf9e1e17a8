package org.talend.components.netsuite.datastore;

/**
 * The NetSuite connection settings. Only its nested logging-level type is used in this repository
 * ({@code ConnectionConfig}), so it holds nothing else.
 */
public class NetSuiteDataStore {

    /** How much of the SOAP exchange gets logged; no level is named by the code in this repository. */
    public enum WsdlLoggingLevel {
    }
}
