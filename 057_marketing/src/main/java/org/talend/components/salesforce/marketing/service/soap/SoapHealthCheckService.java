/*
 * Answers the HEALTH_CHECK_SALESFORCE_MARKETING health check. It asks SoapMethodService for the
 * API version of the given datastore and reports OK with that version or KO with the error
 * message.
 */
package org.talend.components.salesforce.marketing.service.soap;

import org.talend.components.salesforce.marketing.datastore.SFMDatastore;
import org.talend.components.salesforce.marketing.service.I18n;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;

@Service
public class SoapHealthCheckService extends BaseService {

    /**
     * The id the health-check action is looked up by; the tests call it by this string.
     */
    public static final String HEALTH_CHECK = "HEALTH_CHECK_SALESFORCE_MARKETING";

    @Service
    private SoapMethodService methodService;

    @Service
    private I18n i18n;

    /**
     * Signs in and asks the API for its version: OK with the version, else KO with the reason.
     */
    @HealthCheck(HEALTH_CHECK)
    public HealthCheckStatus healthCheck(@Option("configuration") final SFMDatastore datastore) {
        // Any runtime failure, such as rejected credentials, is reported as a KO status instead of
        // being thrown.
        try {
            final String version = methodService.version(datastore).getVersion();
            return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.healthCheckOk(version));
        } catch (final RuntimeException e) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.healthCheckFailed(e.getMessage()));
        }
    }
}
