/*
 * Serves the UI actions of the Gemini connector. The health check and the model suggestions both
 * go through listModels, which calls GeminiRestClient with a URL built from the datastore's base
 * and API version, plus the datastore's key. They differ only in how they report failure: a KO
 * status versus a thrown ComponentException. The output update makes no remote call and only edits
 * the configuration it receives. Error answers are turned into readable text by reason, which
 * pulls the API's message out of the error JSON.
 */
package org.talend.components.gemini.service;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.talend.components.gemini.common.GeminiConstants;
import org.talend.components.gemini.common.Utils;
import org.talend.components.gemini.dataset.GeminiDataset;
import org.talend.components.gemini.datastore.GeminiDatastore;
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
     * The string values are the names the host calls these actions by, as GeminiTest does;
     * changing one breaks those calls.
     */
    public static final String HEALTH_CHECK = "GEMINI_HEALTH_CHECK";

    public static final String SUGGEST_MODEL = "SUGGEST_MODEL";

    public static final String UPDATE_OUTPUTS = "UPDATE_OUTPUTS";

    @Service
    private GeminiRestClient restClient;

    @Service
    private AI18n i18n;

    @HealthCheck(HEALTH_CHECK)
    public HealthCheckStatus healthCheck(@Option("datastore") final GeminiDatastore datastore) {
        final Response<JsonObject> models;
        try {
            models = listModels(datastore);
        } catch (final RuntimeException e) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.healthCheckError(e.getMessage()));
        }
        // Any status other than 200, other 2xx codes included, counts as failure. The comment
        // shows the API's error message, e.g. status 400 with the invalid-key message that
        // GeminiTest expects.
        if (models.status() != 200) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.healthCheckErrorStatus(models.status(), reason(models)));
        }
        return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.healthCheckOk());
    }

    @Suggestions(SUGGEST_MODEL)
    public SuggestionValues suggestModels(@Option("datastore") final GeminiDatastore datastore) {
        final Response<JsonObject> models;
        try {
            models = listModels(datastore);
        } catch (final RuntimeException e) {
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, i18n.cantFetchModels(datastore.getBase(), e.getMessage()), e);
        }
        if (models.status() != 200) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, i18n.cantFetchModels(datastore.getBase(), reason(models)));
        }
        // names come as "models/<model>"; the request path adds "models/" itself
        final List<SuggestionValues.Item> items = models.body().getJsonArray("models").stream().map(JsonValue::asJsonObject)
                .map(m -> new SuggestionValues.Item(m.getString("name").replaceFirst("^models/", ""),
                        m.getString("displayName", m.getString("name"))))
                .collect(Collectors.toList());
        // true marks the list as cacheable.
        return new SuggestionValues(true, items);
    }

    /**
     * With key/value output on and no pair yet, fills the pairs that read the text, role, stop reason and function
     * call of a candidate; the selector then picks the first candidate, the object those pairs read.
     */
    @Update(UPDATE_OUTPUTS)
    public GeminiDataset.DatasetConfiguration updateOutputs(@Option("configuration") final GeminiDataset.DatasetConfiguration configuration,
            @Option("datastore") final GeminiDatastore datastore) {
        // Existing pairs are never overwritten: a non-empty list, or key/value output switched
        // off, returns the configuration unchanged.
        if (configuration.isOutputKeyValuePairs() && (configuration.getKeyValuePairs() == null || configuration.getKeyValuePairs().isEmpty())) {
            final List<Param> pairs = new ArrayList<>();
            pairs.add(new Param("content", GeminiConstants.OUTPUT_CONTENT));
            pairs.add(new Param("role", GeminiConstants.OUTPUT_ROLE));
            pairs.add(new Param("stop_reason", GeminiConstants.OUTPUT_STOP_REASON));
            pairs.add(new Param("tools", GeminiConstants.OUTPUT_TOOLS));
            pairs.add(new Param("arguments", GeminiConstants.OUTPUT_ARGUMENTS));
            // The keys are the output field names and the values are the GeminiConstants paths, in
            // this order, which GeminiTest checks.
            configuration.setKeyValuePairs(pairs);
            configuration.setSelector(GeminiConstants.SELECTOR_TOOL);
        }
        return configuration;
    }

    private Response<JsonObject> listModels(final GeminiDatastore datastore) {
        // Model and endpoint are null, so the URL stops at the API version and the client's
        // request path appends models.
        return restClient.getModels(Utils.getRequestURL(datastore.getBase(), datastore.getApiVersion(), null, null), datastore.getApiKey());
    }

    /** The message of an error answer ({"error":{"message":...}}), else its text. */
    private static String reason(final Response<JsonObject> response) {
        // error(String.class) gives the error body as text, which may not be JSON, may lack an
        // error object, or may be null.
        final String body = response.error(String.class);
        try {
            return Json.createReader(new StringReader(body)).readObject().getJsonObject("error").getString("message");
        } catch (final RuntimeException e) {
            return body;
        }
    }
}
