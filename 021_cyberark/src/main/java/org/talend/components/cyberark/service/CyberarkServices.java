/*
 * Backs a connection health check for the vault datastore by passing the datastore's credential
 * provider service port to CyberarkWrapperUtils.checkConnection. The returned error text decides
 * the status, and MessageService supplies the localized message for the result.
 */
package org.talend.components.cyberark.service;

import org.talend.components.cyberark.CyberarkWrapperUtils;
import org.talend.components.cyberark.datastore.CyberarkVaultDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;

@Service
public class CyberarkServices {

    public static final String SECRET_AFTER_VARIABLE_KEY = "SECRET";

    @Service
    private MessageService i18nService;

    /**
     * Identifier shared by the HealthCheck annotation below, so this method is the check
     * registered under this name.
     */
    public static final String TEST_CONNECTION = "checkConnection_cyberark";

    @HealthCheck(TEST_CONNECTION)
    public HealthCheckStatus testConnection(@Option final CyberarkVaultDatastore cyberarkVaultDatastore) {
        String errorMessage = CyberarkWrapperUtils.checkConnection(cyberarkVaultDatastore.getCredProviderServicePort());

        // Only null counts as success; any non-null string, even an empty one, yields KO with that
        // text embedded in the message.
        if (errorMessage != null) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO,
                    i18nService.testConnectionNotFoundServiceRunning(errorMessage));
        }
        return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18nService.testConnectionFoundServiceRunningOK());
    }


}
