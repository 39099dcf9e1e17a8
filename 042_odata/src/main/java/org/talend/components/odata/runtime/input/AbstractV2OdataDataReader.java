package org.talend.components.odata.runtime.input;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.apache.olingo.commons.api.format.ContentType;
import org.talend.components.http.service.ClassLoaderInvokeUtils;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Base of the OData v2 readers: v2 answers are read as text (the v4 client can't parse them) and, for JSON, as the
 * tree under "d" ({"d":{"results":[...],"__count":"n","__next":"..."}} for a set, {"d":{...}} for one entity).
 */
abstract class AbstractV2OdataDataReader extends AbstractOdataDataReader implements OdataDataReader {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The "__count" of the last answer that carried one. */
    private Integer count;

    AbstractV2OdataDataReader(final RecordBuilderFactory recordBuilderFactory, final ODataClient client,
            final ODataInputConfiguration configuration) {
        // There is no service here. v2 readers must not call entityToRecord or anything else that
        // uses it.
        super(null, recordBuilderFactory, client, configuration);
    }

    @Override
    public abstract void init(URI absoluteUri);

    @Override
    public abstract Record next();

    @Override
    public Integer getCount() {
        // This shadows the base count: v2 readers keep their own, and the base field stays null.
        return count;
    }

    void setCount(final Integer count) {
        this.count = count;
    }

    /** GETs the URI with the dataset's headers; json: asks for JSON whatever the dataset's Accept header. */
    String fetch(final URI uri, final boolean json) {
        final ODataRawRequest request = getClient().getRetrieveRequestFactory().getRawRequest(uri);
        addRequestToHeaders(request);
        if (json) {
            // JSON is forced over the dataset's Accept header because data() only parses JSON.
            request.setAccept(ContentType.APPLICATION_JSON.toContentTypeString());
        }
        // The request is executed with this class's class loader.
        final ODataRawResponse response = ClassLoaderInvokeUtils.invokeInLoader(request::execute, getClass().getClassLoader());
        try (InputStream body = response.getRawResponse()) {
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new ComponentException(e);
        } finally {
            // The response is closed even when reading the body fails.
            response.close();
        }
    }

    /** The "d" node of a JSON answer; its "__count" becomes the count. */
    JsonNode data(final String json) {
        try {
            // path() gives a missing node rather than null when there is no "d". Then has() is
            // false and results() is empty.
            final JsonNode data = MAPPER.readTree(json).path("d");
            if (data.has("__count")) {
                // v2 writes "__count" as a string, e.g. "57"; asInt parses it to 57, and text that
                // isn't a number gives 0.
                count = data.get("__count").asInt();
            }
            return data;
        } catch (final IOException e) {
            throw new ComponentException(e);
        }
    }

    /** The entities of a set answer: "results" (v2), or "d" itself when it is an array (v1). */
    static JsonNode results(final JsonNode data) {
        // E.g. v1 {"d":[{...},{...}]} gives the two entities; v2 {"d":{"results":[...]}} gives the
        // array under "results".
        return data.isArray() ? data : data.path("results");
    }
}
