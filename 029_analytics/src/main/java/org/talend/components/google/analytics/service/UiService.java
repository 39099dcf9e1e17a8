/*
 * Backs the datastore connection check and the view picker in the configuration UI. healthCheck
 * first requires a service account key to be present, then proves authentication by listing
 * account summaries through GAService. listViews fetches the same summaries and flattens the
 * account, web property and view levels into one suggestion per view. Each suggestion's value is
 * the view id and its label shows the full path, and the list is sorted by label. healthCheck
 * reports any fetch failure as a KO status, while listViews absorbs only I/O failures and returns
 * an empty list.
 */
package org.talend.components.google.analytics.service;

import com.google.api.services.analytics.model.AccountSummaries;
import com.google.api.services.analytics.model.AccountSummary;
import com.google.api.services.analytics.model.ProfileSummary;
import com.google.api.services.analytics.model.WebPropertySummary;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.google.analytics.datastore.GADatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;

@Slf4j
@Service
public class UiService implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String HEALTH_CHECK_ACTION = "GA_HEALTH_CHECK";

    public static final String LIST_VIEWS_ACTION = "GA_LIST_VIEWS";

    /**
     * For example, account "A", property "P", view "V" and id "1" give "A > P > V (1)".
     */
    private static final String VIEW_UI_NAME = "%1$s > %2$s > %3$s (%4$s)";

    @Service
    protected GAService gaService;

    @Service
    protected I18nMessage i18n;

    @HealthCheck(HEALTH_CHECK_ACTION)
    public HealthCheckStatus healthCheck(@Option final GADatastore connection) {
        // A service account key with no JSON text fails fast, before any network call. Application
        // default credentials skip this check.
        if (connection.getAuthType().equals(GADatastore.AuthType.SERVICE_ACCOUNT_KEY)
                && StringUtils.isBlank(connection.getJsonCredentials())) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.credentialsRequired());
        }

        try {
            // Called only to check authentication.
            gaService.getAccountSummaries(connection);
            return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.successConnection());
        } catch (Exception e) {
            final String errorMsg = i18n.errorConnection(e.getMessage());
            log.error(errorMsg, e);

            return new HealthCheckStatus(HealthCheckStatus.Status.KO, errorMsg);
        }
    }

    @Suggestions(LIST_VIEWS_ACTION)
    public SuggestionValues listViews(@Option final GADatastore connection) {

        final AccountSummaries accountSummaries = getAccountSummaries(connection);

        // A null result from a failed fetch goes straight to an empty list.
        if (accountSummaries != null && accountSummaries.getItems() != null) {
            final List<SuggestionValues.Item> views = new ArrayList<>();

            for (AccountSummary accountSummary : accountSummaries.getItems()) {
                if (accountSummary != null && accountSummary.getWebProperties() != null) {
                    final String accountName = accountSummary.getName();

                    for (WebPropertySummary webProperty : accountSummary.getWebProperties()) {
                        if (webProperty != null && webProperty.getProfiles() != null) {
                            final String propertyName = webProperty.getName();

                            for (ProfileSummary profileSummary : webProperty.getProfiles()) {

                                // Null entries at each level are skipped, and an account or
                                // property without children contributes nothing.
                                if (profileSummary == null) {
                                    continue;
                                }

                                final String profileId = profileSummary.getId();
                                final String profileName = profileSummary.getName();

                                // The view id is the value stored in the configuration; only the
                                // label carries names.
                                views.add(new SuggestionValues.Item(profileId,
                                        getViewFullUiName(accountName, propertyName, profileName, profileId)));
                            }
                        }
                    }
                }
            }

            // Sorting on the full label groups views by account name first, since the label starts
            // with it.
            views.sort(getSuggestionsComparator());

            return new SuggestionValues(false, views);
        }

        return new SuggestionValues(false, Collections.emptyList());
    }

    protected AccountSummaries getAccountSummaries(GADatastore connection) {
        AccountSummaries accountSummaries = null;

        try {
            accountSummaries = gaService.getAccountSummaries(connection);
        } catch (IOException e) {
            log.warn(i18n.errorListAccountSummaries(e.getMessage()), e);
        }

        return accountSummaries;
    }

    private Comparator<SuggestionValues.Item> getSuggestionsComparator() {
        return Comparator.comparing(SuggestionValues.Item::getLabel);
    }

    protected String getViewFullUiName(String accountName, String propertyName, String profileName, String profileId) {
        return String.format(UiService.VIEW_UI_NAME, accountName, propertyName, profileName, profileId);
    }

}
