/*
 * Serves the Claude datastore and dataset actions. The health check and the model suggestions both
 * call the model list with the datastore's base, key and API version. The health check turns every
 * failure into a KO status, while the suggestions throw. The output update only edits the
 * configuration it receives and makes no request.
 */
package org.talend.components.claude.service;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.talend.components.claude.common.ClaudeConstants;
import org.talend.components.claude.dataset.ClaudeDataset;
import org.talend.components.claude.datastore.ClaudeDatastore;
import org.talend.components.http.configuration.Param;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.update.Update;

/**
 * The actions the datastore and dataset name: the health check and the model suggestions list the models with the
 * datastore's key; the output update fills the key/value pairs read from the answer.
 */
@Service
public class UIActionService extends BaseService {

    /**
     * Action names used by the annotations below; public so that other classes can name the same
     * actions.
     */
    public static final String HEALTH_CHECK = "CLAUDE_HEALTH_CHECK";

    public static final String SUGGEST_MODEL = "SUGGEST_MODEL";

    public static final String UPDATE_OUTPUTS = "UPDATE_OUTPUTS";

    @Service
    private ClaudeRestClient restClient;

    @Service
    private AI18n i18n;

    @HealthCheck(HEALTH_CHECK)
    public HealthCheckStatus healthCheck(@Option("datastore") final ClaudeDatastore datastore) {
        final Response<JsonObject> models;
        // A transport failure becomes a KO status that carries its message, rather than an
        // exception.
        try {
            models = restClient.getModels(datastore.getBase(), datastore.getApiKey(), datastore.getApiVersion());
        } catch (final RuntimeException e) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.healthCheckError(e.getMessage()));
        }
        // Any status but 200, such as 401 for a wrong key, is KO with the reason taken from the
        // error body.
        if (models.status() != 200) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.healthCheckErrorStatus(models.status(), reason(models)));
        }
        return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.healthCheckOk());
    }

    @Suggestions(SUGGEST_MODEL)
    public SuggestionValues suggestModels(@Option("datastore") final ClaudeDatastore datastore) {
        final Response<JsonObject> models;
        try {
            models = restClient.getModels(datastore.getBase(), datastore.getApiKey(), datastore.getApiVersion());
        } catch (final RuntimeException e) {
            // Transport failures are backend errors; a non-200 answer below is reported as a user
            // error.
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, i18n.cantFetchModels(datastore.getBase(), e.getMessage()), e);
        }
        if (models.status() != 200) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, i18n.cantFetchModels(datastore.getBase(), reason(models)));
        }
        // Each entry of the answer's data array gives an item whose value is its id and whose
        // label is its display_name, falling back to the id: {"id":"m1","display_name":"M"} gives
        // (m1, M).
        final List<SuggestionValues.Item> items = models.body().getJsonArray("data").stream().map(JsonValue::asJsonObject)
                .map(m -> new SuggestionValues.Item(m.getString("id"), m.getString("display_name", m.getString("id"))))
                .collect(Collectors.toList());
        // The list is marked cacheable.
        return new SuggestionValues(true, items);
    }

    /**
     * With key/value output on and no pair yet, fills the pairs that read the text, role, stop reason and tool call
     * of the answer; the selector is then cleared so that the pairs read the whole answer.
     */
    @Update(UPDATE_OUTPUTS)
    public ClaudeDataset.DatasetConfiguration updateOutputs(@Option("configuration") final ClaudeDataset.DatasetConfiguration configuration,
            @Option("datastore") final ClaudeDatastore datastore) {
        // A null pair list counts as empty; a non-empty one is left untouched, and so is the
        // selector.
        if (configuration.isOutputKeyValuePairs() && (configuration.getKeyValuePairs() == null || configuration.getKeyValuePairs().isEmpty())) {
            final List<Param> pairs = new ArrayList<>();
            pairs.add(new Param("content", ClaudeConstants.OUTPUT_CONTENT));
            pairs.add(new Param("role", ClaudeConstants.OUTPUT_ROLE));
            pairs.add(new Param("stop_reason", ClaudeConstants.OUTPUT_STOP_REASON));
            pairs.add(new Param("tools", ClaudeConstants.OUTPUT_TOOLS));
            pairs.add(new Param("arguments", ClaudeConstants.OUTPUT_ARGUMENTS));
            configuration.setKeyValuePairs(pairs);
            configuration.setSelector("");
        }
        return configuration;
    }

    /** The message of an error answer ({"error":{"message":...}}), else its text. */
    private static String reason(final Response<JsonObject> response) {
        // The error body as text. A body that isn't JSON or lacks error.message makes the parse
        // throw and is returned as is; {"error":{"message":"invalid x-api-key"}} gives invalid
        // x-api-key.
        final String body = response.error(String.class);
        try {
            return Json.createReader(new StringReader(body)).readObject().getJsonObject("error").getString("message");
        } catch (final RuntimeException e) {
            return body;
        }
    }
}
