/*
 * Backs the component's UI actions with a connection check and a list of modules. Both methods
 * sign in through the shared SalesforceService using the datastore's connection settings. The
 * check turns any runtime failure into a KO status rather than an error. The module list asks the
 * API for a global description and keeps only the queryable sObjects.
 */
package org.talend.components.salesforce.service;

import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.List;

import org.talend.components.salesforce.datastore.SFConnectionConfig;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;

/**
 * Connection check and module list shared by the UI actions.
 */
public class UiActionService {

    /**
     * Injected by the framework, and used by both methods to open the connection.
     */
    @Service
    protected SalesforceService service;

    /**
     * Success depends only on connect returning without a runtime exception. Its message becomes
     * the cause text of the KO status.
     */
    public HealthCheckStatus validateBasicConnection(final SFConnectionConfig connectionConfig, final Messages i18n) {
        try {
            service.connect(connectionConfig);
            return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.healthCheckOk());
        } catch (final RuntimeException e) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.healthCheckFailed(e.getMessage()));
        }
    }

    /** The names of the modules (sObjects) the user can query. */
    public SuggestionValues loadSalesforceModules(final SFConnectionConfig connectionConfig) {
        // Stays empty, and is returned empty, when the org exposes no queryable module.
        final List<SuggestionValues.Item> items = new ArrayList<>();
        try {
            // describeGlobal returns every sObject. Each item keeps the API name as its value and
            // the label as its display text.
            for (final DescribeGlobalSObjectResult module : service.connect(connectionConfig).getConnection().describeGlobal()
                    .getSobjects()) {
                if (module.isQueryable()) {
                    items.add(new SuggestionValues.Item(module.getName(), module.getLabel()));
                }
            }
        } catch (final ConnectionException e) {
            // The checked API exception is turned into the framework's ComponentException so the
            // UI can show it.
            throw new ComponentException(SalesforceService.describe(e));
        }
        // The true flag allows the framework to cache this suggestion list.
        return new SuggestionValues(true, items);
    }
}
