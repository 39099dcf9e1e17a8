/*
 * Fetches a single OData entity by its absolute URI and emits it as at most one record. init runs
 * the entity request once and keeps the body only for a successful response that has content. next
 * hands that entity out once and clears it, so later calls return null.
 */
package org.talend.components.odata.runtime.input;

import java.net.URI;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntityRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.talend.components.http.service.ClassLoaderInvokeUtils;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

class OdataSingleEntityDataReader extends AbstractOdataDataReader {

    private ClientEntity result;

    public OdataSingleEntityDataReader(final ODataService service, final RecordBuilderFactory recordBuilderFactory,
            final ODataClient client, final ODataInputConfiguration configuration) {
        super(service, recordBuilderFactory, client, configuration);
    }

    @Override
    protected Integer getCount() {
        // Returns 1 even when init stored nothing.
        return 1; // if it was found we got the record
    }

    @Override
    public void init(final URI absoluteUri) {
        final ODataEntityRequest<ClientEntity> request =
                getClient().getRetrieveRequestFactory().getEntityRequest(absoluteUri);
        addRequestToHeaders(request);
        final ODataRetrieveResponse<ClientEntity> response = ClassLoaderInvokeUtils.invokeInLoader(
                request::execute, getClass().getClassLoader());
        // Integer division selects the 2xx range. For example, 200/100 and 204/100 both give 2,
        // while 404/100 gives 4 and leaves result null.
        if (response.getStatusCode() / 100 == 2) {
            // A 204 No Content response has no entity, so result stays null and next returns null
            // straight away.
            if (response.getStatusCode() != HttpStatusCode.NO_CONTENT.getStatusCode()) {
                result = response.getBody();
            }
        }
    }

    @Override
    public Record next() {
        if (result != null) {
            final Record nextRecord = entityToRecord(result);
            // Clearing the field makes the entity come out only once, so the second call ends the
            // read.
            result = null;
            return nextRecord;
        }
        return null;
    }
}
