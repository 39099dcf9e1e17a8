package org.talend.components.odata.runtime.input;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.olingo.client.api.ODataClient;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Reads an OData v2 resource page by page as records {"body": answer text}, in the format the dataset's Accept header
 * asks for (JSON or Atom). Next pages: the "__next" link (JSON) or the rel="next" link (Atom); with v2 paging on, the
 * next $skip/$top window while a page comes full. A later page without entities ends the read.
 */
public class V2OdataRawDataReader extends AbstractV2OdataDataReader {

    /**
     * Group 1 is the href; rel must come before href inside the tag, so a link written href-first
     * is not matched and ends the read.
     */
    private static final Pattern ATOM_NEXT = Pattern.compile("<link[^>]*rel=\"next\"[^>]*href=\"([^\"]+)\"");

    /**
     * Requires whitespace or ">" after "<entry", so longer tag names that start with "entry" are
     * not counted.
     */
    private static final Pattern ATOM_ENTRY = Pattern.compile("<entry[\\s>]");

    private final OdataUriBuilder uriBuilder;

    private final boolean v2Paging;

    private URI nextUri;

    /**
     * True until the first page is returned, so even an empty first page still gives one record.
     */
    private boolean first;

    public V2OdataRawDataReader(final RecordBuilderFactory recordBuilderFactory, final OdataUriBuilder uriBuilder,
            final ODataClient client, final ODataInputConfiguration configuration, final boolean v2Paging) {
        super(recordBuilderFactory, client, configuration);
        this.uriBuilder = uriBuilder;
        this.v2Paging = v2Paging;
    }

    @Override
    public void init(final URI absoluteUri) {
        nextUri = absoluteUri;
        first = true;
    }

    @Override
    public Record next() {
        if (nextUri == null) {
            return null;
        }
        final String body = fetch(nextUri, false);
        String next = null;
        int entries;
        // A body is treated as JSON when its first non-blank character is "{", and as Atom
        // otherwise.
        if (body.trim().startsWith("{")) {
            final JsonNode data = data(body);
            entries = results(data).size();
            next = data.hasNonNull("__next") ? data.get("__next").asText() : null;
        } else {
            final Matcher link = ATOM_NEXT.matcher(body);
            // Atom escapes "&" in the href as "&amp;"; it is unescaped before the URI is built.
            next = link.find() ? link.group(1).replace("&amp;", "&") : null;
            entries = (int) ATOM_ENTRY.matcher(body).results().count();
        }
        // Only a later page can end the read by being empty. The first one has already been
        // counted as a page.
        if (!first && entries == 0) {
            nextUri = null;
            return null;
        }
        first = false;
        final ODataInputConfiguration configuration = getConfiguration();
        if (next != null) {
            nextUri = uriBuilder.resolve(configuration, URI.create(next));
        } else if (v2Paging && entries > 0 && entries >= configuration.getTopValue()) {
            configuration.setSkipValue(configuration.getSkipValue() + entries);
            nextUri = uriBuilder.buildV2(configuration);
        } else {
            nextUri = null;
        }
        // The answer text is kept exactly as received, whichever format it is.
        return getRecordBuilderFactory().newRecordBuilder().withString("body", body).build();
    }
}
