/*
 * Streams entities from an OData entity set one record at a time, following server paging links.
 * init runs an iterator request for one page URI and keeps the page's iterator. next drains that
 * iterator. When the page is used up, next calls init again with the next-page URI and retries,
 * until no page remains and it returns null.
 */
package org.talend.components.odata.runtime.input;

import java.net.URI;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntitySetIteratorRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.talend.components.http.service.ClassLoaderInvokeUtils;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

class OdataEntitySetDataReader extends AbstractOdataDataReader {

    /**
     * This is the iterator for the current page only. It is replaced each time init loads a
     * following page.
     */
    private ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator;

    protected OdataEntitySetDataReader(final ODataService service, final RecordBuilderFactory recordBuilderFactory,
            final ODataClient client, final ODataInputConfiguration configuration) {
        super(service, recordBuilderFactory, client, configuration);
    }

    @Override
    protected void init(final URI absoluteUri) {
        final ODataEntitySetIteratorRequest<ClientEntitySet, ClientEntity> request =
                getClient().getRetrieveRequestFactory().getEntitySetIteratorRequest(absoluteUri);
        addRequestToHeaders(request);
        // The request runs under this class's own class loader rather than the caller's.
        final ODataRetrieveResponse<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> response = ClassLoaderInvokeUtils.invokeInLoader(
                request::execute, getClass().getClassLoader());

        // The count is read from the raw response before the body is taken as an iterator.
        readCountIfPresentAndReset(response.getRawResponse());
        iterator = response.getBody();
    }

    @Override
    protected Record next() {
        if (iterator.hasNext()) {
            final ClientEntity entity = iterator.next();
            return entityToRecord(entity);
        }

        // This branch is reached only when the current page has no more entities. A page with no
        // next link ends the read.
        if (iterator.getNext() != null) {
            // getNext may return relative uri (resolve it) or even null (unable to resolve it)
            final URI nextPageUri = iterator.getNext();
            if (!nextPageUri.isAbsolute()) { // make it absolute
                // A relative link is resolved against the client and dataset before the page
                // request is made, since init expects an absolute URI.
                final URI resolvedUri = getService().resolveRelativeNextURI(getClient(), getConfiguration().getDataset(),
                        nextPageUri);
                init(resolvedUri);
            } else {
                init(nextPageUri);
            }
            // The recursion ends once a page yields an entity or carries no next link. Each empty
            // page that still has a next link adds one call level.
            return next(); // try again with new iterator
        }
        return null; // iterator exhausted
    }
}
