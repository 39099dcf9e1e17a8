package org.talend.components.odata.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.components.common.httpclient.api.QueryConfiguration;

class OlingoHttpClientFactoryAdapterTest {

    /** An API key sent in the query is added once: not again to a next link that already carries it. */
    @Test
    void queryParametersAreNotDuplicated() {
        final QueryConfiguration query = new QueryConfiguration();
        query.getQueryParams().add(Map.entry("apiKey", "1 2"));
        final OlingoHttpClientFactoryAdapter adapter = new OlingoHttpClientFactoryAdapter(query, null);
        // The value is percent-encoded ("1 2" becomes 1%202) and appended after the existing
        // query.
        assertEquals(URI.create("http://h/S?$top=2&apiKey=1%202"), adapter.withQueryParameters(URI.create("http://h/S?$top=2")));
        assertEquals(URI.create("http://h/S?apiKey=1%202"), adapter.withQueryParameters(URI.create("http://h/S")));
        final URI next = URI.create("http://h/S?apiKey=123&$skip=1");
        // The parameter name is already present, so the URI comes back unchanged even though its
        // value differs.
        assertEquals(next, adapter.withQueryParameters(next));
    }
}
