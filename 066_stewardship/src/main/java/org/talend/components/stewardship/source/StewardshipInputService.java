/*
 * Marks a batch of a sprint's records as consumed in one call and checks the multi-status reply.
 * Any status other than 207 throws, with the token masked in the message. A 207 reply in which any
 * per-record status falls outside 200 to 299 is only logged as a warning, also with the token
 * masked.
 */
package org.talend.components.stewardship.source;

import java.util.List;

import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.json.spi.JsonProvider;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.stewardship.common.RequestBuilder;
import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.components.stewardship.datastore.StewardshipDatastore;
import org.talend.components.stewardship.service.SecretService;
import org.talend.components.stewardship.service.SprintClient;
import org.talend.components.stewardship.service.StewardshipI18n;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Response;

@Slf4j
@Service
public class StewardshipInputService extends BaseService {

    @Service
    private SprintClient sprintClient;

    @Service
    private JsonProvider jsonProvider;

    @Service
    private StewardshipI18n dsI18n;

    @Service
    private SecretService secretService;

    public void consumeRecords(final StewardshipDataset dataset, final RuntimeContextHolder context, final List<String> recordIds) {
        final StewardshipDatastore datastore = dataset.getDatastore();
        final String token = datastore.getToken();

        // The body is {"recordIdsToConsume": [ids...]} with the ids in list order. The token and
        // URL come from the datastore, and the context header comes from the runtime context.
        Response<JsonObject> response = sprintClient.consumeRecords(datastore.getUrl(), token, dataset.getSprint(),
                RequestBuilder.buildContextHeaderValue(context), "application/json", jsonProvider.createObjectBuilder()
                        .add("recordIdsToConsume", jsonProvider.createArrayBuilder(recordIds))
                        .build());
        final int status = response.status();
        // Only 207 counts as success; any other status, such as 200 or 400, throws and ends the
        // read.
        if (status != 207) {
            final String protectedMessage = secretService.replaceSecret(response.error(String.class), token);
            throw new ComponentException(dsI18n.errorHappened(status, protectedMessage));
        }

        final JsonObject jsonBody = response.body();
        // Checks each entry of the data array: statuses 200, 204 and 404 give true because 404
        // lies outside 200 to 299, while 299 passes and 300 fails.
        boolean hasFailedRecords = jsonBody.getJsonArray("data").stream() //
                .map(JsonValue::asJsonObject)
                .anyMatch(result -> {
                    final int recordStatus = result.getInt("status");
                    return recordStatus < 200 || recordStatus >= 300;
                });

        if (hasFailedRecords) {
            // Failed records do not stop the read; the whole body, with the token replaced, is
            // logged once.
            final String protectedBody = secretService.replaceSecret(jsonBody.toString(), token);
            log.warn(dsI18n.errorHappened(status, protectedBody));
        }
    }
}
