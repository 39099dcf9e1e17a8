package org.talend.components.qlik.service;

import javax.json.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.qlik.datastore.QlikDatastore;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.http.Response;

@Service
public class UIActionService {

    public static final String HEALTH_CHECK = "HEALTH_CHECK";

    @Service
    private QlikRestClient client;

    @Service
    private HTTPClientService intHttpClientService;

    @Service
    private QlikI18n i18n;

    @HealthCheck(HEALTH_CHECK)
    public HealthCheckStatus healthCheck(final QlikDatastore qlikDataStore) {
        // StringUtils.isEmpty covers both null and "", so no request is sent without a key.
        if (StringUtils.isEmpty(qlikDataStore.getApiKey())) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.errorApiKeyIsRequired());
        }
        try {
            // One file is enough because only reachability and authentication are being tested.
            Response<JsonObject> response =
                    client.listFiles(qlikDataStore.getHost(), 1, qlikDataStore.getApiKey());
            if (response.status() == 200) {
                return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.successConnection());
            }
            // Only 401 gets the authentication message; any other non-200 status, including other
            // 2xx codes, reports the error body as a connection failure.
            switch (response.status()) {
                case 401: {
                    return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.failedAuthentication());
                }
                default: {
                    return new HealthCheckStatus(HealthCheckStatus.Status.KO,
                            i18n.failedConnection(response.error(String.class)));
                }
            }
        } catch (IllegalStateException e) {
            // Only IllegalStateException becomes a KO status here; any other exception propagates
            // to the caller.
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.failedConnection(e.getMessage()));
        }
    }

}
