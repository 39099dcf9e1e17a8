/*
 * Reads an OData resource as raw text, producing one record per response page with the whole body
 * in a string field named "body". init only builds the first request. Each next call executes the
 * pending request, scans the body for an "@odata.nextLink" entry, and builds the request for the
 * next page from it. The reader ends with null once a page has no link.
 */
package org.talend.components.odata.runtime.input;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.talend.components.http.service.ClassLoaderInvokeUtils;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

class OdataRawDataReader extends AbstractOdataDataReader {

    /**
     * This is the request for the page the next call will fetch. Null means no page is left.
     */
    private ODataRawRequest rawRequest;

    /**
     * The key includes its quotes. It serves as a cheap substring test before the regex is applied
     * to a line.
     */
    private static final String NEXT_LINK_KEY = "\"@odata.nextLink\"";

    /**
     * This is set while the current body is read and consumed by getNextRequestIfPresent to build
     * the following page's request.
     */
    private URI nextURI;

    protected OdataRawDataReader(final ODataService service, final RecordBuilderFactory recordBuilderFactory,
            final ODataClient client, final ODataInputConfiguration configuration) {
        super(service, recordBuilderFactory, client, configuration);
    }

    @Override
    protected void init(final URI absoluteUri) {
        rawRequest = getClient().getRetrieveRequestFactory().getRawRequest(absoluteUri);
        addRequestToHeaders(rawRequest);
    }

    @Override
    protected Record next() {
        if (rawRequest != null) {
            final ODataRawResponse rawResponse = ClassLoaderInvokeUtils.invokeInLoader(rawRequest::execute,
                    getClass().getClassLoader());
            try {
                // The count is read before the body is consumed. The stream is then rewound in
                // responseToRecord.
                readCountIfPresentAndReset(rawResponse.getRawResponse());
                final Record bodyRecord = responseToRecord(rawResponse);
                // The next request must be built after responseToRecord, because that call is what
                // sets nextURI from the body just read.
                rawRequest = getNextRequestIfPresent();
                return bodyRecord;
            } catch (IOException e) {
                // The IOException from reading the body is wrapped so it propagates unchecked. The
                // finally block still closes the response.
                throw new ComponentException(e);
            } finally {
                rawResponse.close();
            }
        }
        return null;
    }

    private ODataRawRequest getNextRequestIfPresent() {
        if (nextURI != null) {
            final ODataRawRequest nextRequest = getClient().getRetrieveRequestFactory().getRawRequest(nextURI);
            addRequestToHeaders(nextRequest);
            return nextRequest;
        }
        return null;
    }

    private Record responseToRecord(final ODataRawResponse rawResponse) throws IOException {
        if (rawResponse == null) {
            return null;
        }

        final StringBuilder responseBuilder = new StringBuilder();
        // Rewinds the stream to its mark, when it has one, so the body is read from the start even
        // if earlier reading consumed part of it.
        if (rawResponse.getRawResponse().markSupported()) {
            rawResponse.getRawResponse().reset();
        }
        try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(rawResponse.getRawResponse()))) {
            // The link is cleared first so that a page without a next link stops paging instead of
            // reusing the previous page's URI.
            nextURI = null;
            String nextLine;
            while ((nextLine = bufferedReader.readLine()) != null) {
                if (nextLine.contains(NEXT_LINK_KEY)) {
                    final String linkString = getNextLinkURIStringFromLine(nextLine);
                    // When several lines carry a link, the last match wins.
                    if (linkString != null) {
                        // Trimming and unwrapping remove surrounding quotes if present. For
                        // example, "People?$skiptoken=5" becomes People?$skiptoken=5.
                        nextURI = URI.create(StringUtils.unwrap(linkString.trim(), "\""));
                        if (!nextURI.isAbsolute()) { // make it absolute
                            nextURI = getService()
                                    .resolveRelativeNextURI(getClient(), getConfiguration().getDataset(), nextURI);
                        }
                    }
                }

                // readLine strips line terminators, so the lines are joined with no separators. A
                // body split over two lines becomes one continuous string.
                responseBuilder.append(nextLine);
            }
        }

        return getRecordBuilderFactory().newRecordBuilder().withString("body", responseBuilder.toString()).build();
    }

    private String getNextLinkURIStringFromLine(final String nextLine) {
        // Group 1 captures the text between the quotes after the colon. For a line
        // "@odata.nextLink" : "Orders?$skip=10", it yields Orders?$skip=10. A link value
        // containing a quote would not match.
        final Pattern p = Pattern.compile("\"@odata.nextLink\"\\s*:\\s*\"([^\"]*)\"");
        final Matcher m = p.matcher(nextLine);
        if (!m.find()) {
            return null;
        }
        return m.group(1);
    }
}
