/*
 * Backs two UI actions on a GADatastore: a connection check and a list of property suggestions.
 * Both call gaService.getAccountSummaries. The health check only needs that call to succeed, while
 * the suggestion action flattens each account's property summaries into sorted items. The health
 * check turns any exception into a KO status. The suggestion action turns only an IOException into
 * an empty list, so other failures reach the caller.
 */
package org.talend.components.google.analytics4.service;

import com.google.api.services.analyticsadmin.v1beta.model.GoogleAnalyticsAdminV1betaAccountSummary;
import com.google.api.services.analyticsadmin.v1beta.model.GoogleAnalyticsAdminV1betaPropertySummary;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.google.analytics4.datastore.GADatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;

/**
 * The actions the datastore and dataset name: connection check and property suggestions.
 */
@Slf4j
@Service
public class UiService implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String HEALTH_CHECK_ACTION = "GA_HEALTH_CHECK";

    public static final String LIST_PROPERTIES_ACTION = "GA_LIST_PROPERTIES";

    /**
     * Removed from a property's resource name, so "properties/300001" yields the id "300001";
     * removeStart leaves a name without the prefix unchanged.
     */
    private static final String PROPERTY_PREFIX = "properties/";

    @Service
    protected GAService gaService;

    @Service
    protected I18nMessage i18n;

    @HealthCheck(HEALTH_CHECK_ACTION)
    public HealthCheckStatus healthCheck(@Option final GADatastore datastore) {
        // Blank credentials are rejected without a request only for the service-account key type;
        // other auth types go straight to the call below.
        if (datastore.getAuthType() == GADatastore.AuthType.SERVICE_ACCOUNT_KEY
                && StringUtils.isBlank(datastore.getJsonCredentials())) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.credentialsRequired());
        }
        try {
            // The summaries are discarded; the call only proves the connection. Any exception, not
            // just IOException, becomes a KO status whose comment wraps the exception message, and
            // it is logged with its stack trace.
            gaService.getAccountSummaries(datastore);
            return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.successConnection());
        } catch (Exception e) {
            final String errorMsg = i18n.errorConnection(e.getMessage());
            log.error(errorMsg, e);
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, errorMsg);
        }
    }

    /** Items: id = numeric property ID, label "account > property (id)", sorted by label. */
    @Suggestions(LIST_PROPERTIES_ACTION)
    public SuggestionValues listProperties(@Option final GADatastore datastore) {
        final List<GoogleAnalyticsAdminV1betaAccountSummary> accounts;
        try {
            accounts = gaService.getAccountSummaries(datastore);
        } catch (IOException e) {
            // Only IOException is caught here; any other failure while building credentials or the
            // client propagates out of the action.
            log.warn(i18n.errorListProperties(e.getMessage()), e);
            return new SuggestionValues(false, Collections.emptyList());
        }
        // getPropertySummaries can be null for an account without properties, hence the filter.
        // Sorting by the whole label orders by account name first, e.g. "Blog > Blog (300003)"
        // before "Demo Shop > Shop app (300002)".
        final List<SuggestionValues.Item> items = accounts.stream() //
                .filter(account -> account.getPropertySummaries() != null) //
                .flatMap(account -> account.getPropertySummaries().stream().map(property -> item(account, property))) //
                .sorted(Comparator.comparing(SuggestionValues.Item::getLabel)) //
                .collect(Collectors.toList());
        return new SuggestionValues(false, items);
    }

    private static SuggestionValues.Item item(final GoogleAnalyticsAdminV1betaAccountSummary account,
            final GoogleAnalyticsAdminV1betaPropertySummary property) {
        // The item id is the bare numeric part and is repeated in the label, e.g. account "Demo
        // Shop", property "Shop web", name "properties/300001" gives "Demo Shop > Shop web
        // (300001)".
        final String id = StringUtils.removeStart(property.getProperty(), PROPERTY_PREFIX);
        return new SuggestionValues.Item(id,
                String.format("%1$s > %2$s (%3$s)", account.getDisplayName(), property.getDisplayName(), id));
    }
}
