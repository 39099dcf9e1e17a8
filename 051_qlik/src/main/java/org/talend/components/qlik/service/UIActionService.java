/*
 * Backs the datastore's connection test and the space and knowledge-base suggestion lists of the
 * component UI. The health check lists one data file and maps the response status to an OK or KO
 * status with a localized message. The two suggestion methods share suggest, which takes the first
 * page from the given list call, walks further pages through QlikApiPaginator and fetchPage, and
 * turns each entry into an id item labelled with its name. All requests use the datastore's host
 * and API key.
 */
package org.talend.components.qlik.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.qlik.datastore.QlikDatastore;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.http.Response;

@Service
public class UIActionService {

    /**
     * Action ids bound by the annotations below; any reference to these actions must use the same
     * strings.
     */
    public static final String HEALTH_CHECK = "HEALTH_CHECK";

    public static final String SPACE = "SPACE";

    public static final String KNOWLEDGE_BASE = "KNOWLEDGE_BASE";

    @Service
    private QlikRestClient client;

    @Service
    private HTTPClientService intHttpClientService;

    @Service
    private QlikI18n i18n;

    @HealthCheck(HEALTH_CHECK)
    public HealthCheckStatus healthCheck(final QlikDatastore qlikDataStore) {
        // A null or empty key ends the check here, before any request is made.
        if (StringUtils.isEmpty(qlikDataStore.getApiKey())) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.errorApiKeyIsRequired());
        }
        try {
            Response<JsonObject> response =
                    client.listFiles(qlikDataStore.getHost(), 1, qlikDataStore.getApiKey());
            if (response.status() == 200) {
                return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.successConnection());
            }
            // 401 means the key was refused; any other status reports the server's error body as
            // the failure text.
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
            // An IllegalStateException from the call is reported as a failed connection carrying
            // the exception message.
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.failedConnection(e.getMessage()));
        }
    }

    @Suggestions(SPACE)
    public SuggestionValues suggestSpaces(final QlikDatastore datastore) {
        return suggest(datastore, client::listSpaces);
    }

    @Suggestions(KNOWLEDGE_BASE)
    public SuggestionValues suggestKnowledgeBases(final QlikDatastore datastore) {
        return suggest(datastore, client::listKnowledgeBases);
    }

    /**
     * Ids (labelled with their names) of every page of a list, the first page being fetched by firstPage.
     */
    private SuggestionValues suggest(final QlikDatastore datastore,
            final java.util.function.BiFunction<String, String, Response<JsonObject>> firstPage) {
        // Later pages are fetched from their full href, with the same key.
        final Function<String, Response<JsonObject>> nextPage = href -> client.fetchPage(href, datastore.getApiKey());
        // The first page is requested here, before the loop, and handed to the paginator together
        // with the way to fetch the next ones.
        final QlikApiPaginator pages = new QlikApiPaginator(firstPage.apply(datastore.getHost(), datastore.getApiKey()), nextPage);
        final List<SuggestionValues.Item> items = new ArrayList<>();
        while (pages.hasNext()) {
            final Response<JsonObject> page = pages.next();
            // Each page's status is checked, so a failing later page aborts the whole list and
            // drops the items gathered so far.
            if (page.status() == 401) {
                throw new ComponentException(i18n.failedAuthentication());
            }
            if (page.status() != 200) {
                throw new ComponentException(i18n.failedConnection(page.status() + ": " + page.error(String.class)));
            }
            for (JsonValue value : page.body().getJsonArray("data")) {
                final JsonObject item = value.asJsonObject();
                // An entry without a name is labelled with its id, so {"id":"a1"} becomes item a1
                // labelled a1.
                items.add(new SuggestionValues.Item(item.getString("id"), item.getString("name", item.getString("id"))));
            }
        }
        return new SuggestionValues(false, items);
    }
}
