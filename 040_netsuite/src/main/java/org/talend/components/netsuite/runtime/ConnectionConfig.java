/*
 * Groups an endpoint URL, credentials, token passport and WSDL logging level into one record value
 * whose components cannot be reassigned.
 */
package org.talend.components.netsuite.runtime;

import org.talend.components.netsuite.datastore.NetSuiteDataStore;
import org.talend.components.netsuite.runtime.client.NetSuiteCredentials;
import org.talend.components.netsuite.runtime.client.NsTokenPassport;

/**
 * Record equality and hashCode cover all four components, so two configs are equal only when each
 * component is equal.
 */
public record ConnectionConfig(String endpointUrl, NetSuiteCredentials credentials, NsTokenPassport tokenPassport,
        NetSuiteDataStore.WsdlLoggingLevel wsdlLoggingLevel) {
}
