package org.talend.components.odata.runtime.input;

import java.net.URI;
import java.util.Iterator;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.olingo.client.api.ODataClient;
import org.talend.sdk.component.api.record.Record;

/**
 * Streams an OData v2 entity set as records. It follows the service's "__next" links; with v2 paging on, once a
 * window of $top entities is read in full it asks for the next window ($skip moved on by $top) until one comes short.
 */
public class V2OdataEntitySetDataReader extends AbstractV2OdataDataReader {

    private final OdataRecordBuilder recordBuilder;

    private final OdataUriBuilder uriBuilder;

    private final boolean v2Paging;

    private Iterator<JsonNode> page;

    private URI nextUri;

    /** Entities read in the current $skip/$top window. */
    private int windowRead;

    public V2OdataEntitySetDataReader(final OdataRecordBuilder recordBuilder, final OdataUriBuilder uriBuilder,
            final ODataClient client, final ODataInputConfiguration configuration, final boolean v2Paging) {
        super(null, client, configuration);
        this.recordBuilder = recordBuilder;
        this.uriBuilder = uriBuilder;
        this.v2Paging = v2Paging;
    }

    @Override
    public void init(final URI absoluteUri) {
        final JsonNode data = data(fetch(absoluteUri, true));
        final JsonNode results = results(data);
        page = results.iterator();
        // This adds up across every page of one window, the pages reached by "__next" included.
        windowRead += results.size();
        final ODataInputConfiguration configuration = getConfiguration();
        // A "__next" link always wins; $skip paging only starts once the service stops sending
        // one.
        if (data.hasNonNull("__next")) {
            nextUri = uriBuilder.resolve(configuration, URI.create(data.get("__next").asText()));
        } else if (v2Paging && windowRead > 0 && windowRead >= configuration.getTopValue()) {
            configuration.setSkipValue(configuration.getSkipValue() + windowRead);
            windowRead = 0;
            nextUri = uriBuilder.buildV2(configuration);
        } else {
            nextUri = null;
        }
    }

    @Override
    public Record next() {
        // This is a loop because a page may come empty while there is still a next link.
        while (!page.hasNext()) {
            if (nextUri == null) {
                return null;
            }
            init(nextUri);
        }
        return recordBuilder.build(page.next());
    }
}
