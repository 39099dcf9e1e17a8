/*
 * Fetches sprint data from the governance API and turns it into stewards, field schemas and the
 * sprint list that filters and UI actions use. sprintSummary is the shared source. It validates
 * the datastore token, then caches the summary JSON per URL, token and sprint for one minute. As a
 * result, sprintStewards, sprintFields and evaluateStewardId calls made close together share one
 * request. Every remote call goes through handleError, which turns a non-2xx status or any thrown
 * exception into ComponentException with the token masked out of the message.
 */
package org.talend.components.stewardship.service;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.json.JsonObject;
import javax.json.JsonValue;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.stewardship.common.RequestBuilder;
import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.components.stewardship.datastore.StewardshipDatastore;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.cache.LocalCache;
import org.talend.sdk.component.api.service.http.Response;

@Service @Slf4j public class StewardService extends BaseService {

    /**
     * Sprint summary cache lifetime: one minute, or 60000 ms.
     */
    private static final long TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    @Service
    private SprintClient sprintClient;

    @Service
    private LocalCache cache;

    @Service
    private StewardshipI18n dsI18n;

    @Service
    private Validator validator;

    @Service
    private SecretService secretService;

    /**
     * An id match wins over a name or email match. Ids are checked across all stewards first, and
     * only if none matches is a steward with that name or email taken. Matching is exact and
     * case-sensitive. If several stewards match, findAny may return any of them.
     */
    public Optional<String> evaluateStewardId(final StewardshipDataset dataset,
        final String customAssignee) {
        final List<Steward> stewards = sprintStewards(dataset);
        return stewards.stream().map(Steward::id).filter(id -> Objects.equals(id, customAssignee))
            .findAny().or(() -> stewards.stream()
                .filter(
                    it -> Objects.equals(it.name, customAssignee) || Objects.equals(it.email,
                        customAssignee))
                .map(Steward::id).findAny());
    }

    public record Steward(String id, String name, String email) {

    }

    public List<Steward> sprintStewards(final StewardshipDataset dataset) {
        final JsonObject summary = sprintSummary(dataset);
        // The summary must hold a "stewards" array whose objects each have string id, name and
        // email; JSON-P throws if one is missing or of another type.
        return summary.getJsonArray("stewards").stream().map(JsonValue::asJsonObject)
            .map(o -> new Steward(o.getString("id"), o.getString("name"), o.getString("email")))
            .toList();
    }

    public record FieldSchema(String name, String description) {

        /**
         * name must be present; description defaults to null when absent.
         */
        public static FieldSchema build(final JsonObject object) {
            return new FieldSchema(object.getString("name"),
                object.getString("description", null));
        }
    }

    public List<FieldSchema> sprintFields(final StewardshipDataset dataset) {
        final JsonObject summary = sprintSummary(dataset);
        return summary.getJsonArray("recordDataSchema").stream().map(JsonValue::asJsonObject)
            .map(FieldSchema::build).toList();
    }

    public JsonObject listSprints(final StewardshipDatastore datastore) {
        final String qlikInfo = RequestBuilder.buildContextHeaderValue(null);

        // The validated token, not the raw one, is the value sent and the value masked in error
        // messages.
        final String token = validator.validateToken(datastore.getToken());
        return handleError(() -> sprintClient.listSprints(datastore.getUrl(), token, qlikInfo),
            token);
    }

    public JsonObject sprintSummary(final StewardshipDataset dataset) {
        final StewardshipDatastore datastore = dataset.getDatastore();

        final String url = datastore.getUrl();
        final String token = validator.validateToken(datastore.getToken());
        final String sprint = dataset.getSprint();
        // The key includes the token, so different credentials against the same URL and sprint
        // never share a cached summary. A second call with the same three values within a minute
        // returns the cached object.
        final String key = String.format("sprint-summary:%s:%s:%s", url, token, sprint);
        return cache.computeIfAbsent(JsonObject.class, key, TIMEOUT,
            () -> springSummary0(url, token, sprint));
    }

    private JsonObject springSummary0(final String url, final String token, final String sprint) {
        final String qlikInfo = RequestBuilder.buildContextHeaderValue(null);
        return handleError(() -> sprintClient.sprintSummary(url, token, sprint, qlikInfo), token);
    }

    /**
     * The order of the catch blocks matters. A ComponentException, including the one raised here
     * for a bad status, is rethrown unchanged. Any other failure from the supplier, such as a
     * transport error, is wrapped with its message masked. For example, a 401 response becomes
     * errorHappened(401, error body with the token replaced by ****).
     */
    private JsonObject handleError(final Supplier<Response<JsonObject>> supplier,
        final String token) {
        try {
            final Response<JsonObject> response = supplier.get();

            final int status = response.status();
            if (status < 200 || status >= 300) {
                final String protectedMessage =
                    secretService.replaceSecret(response.error(String.class), token);
                throw new ComponentException(dsI18n.errorHappened(status, protectedMessage));
            }
            return response.body();
        } catch (final ComponentException e) {
            throw e;
        } catch (final Exception e) {
            final String protectedMessage = secretService.replaceSecret(e.getMessage(), token);
            throw new ComponentException(protectedMessage, e);
        }
    }
}
