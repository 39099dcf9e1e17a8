/*
 * Reads records of one object type through SOAP retrieve calls, page by page. init fixes the
 * property list, taking it from the dataset schema or, when the schema is empty, from the object
 * type's retrievable properties. next lazily builds a record iterator whose page fetcher sends a
 * retrieve request and keeps the continuation request id while more data is reported. makeRequest
 * reads that id and the property set, so init must run before the first call to next.
 */
package org.talend.components.salesforce.marketing.source;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.salesforce.marketing.common.OperationType;
import org.talend.components.salesforce.marketing.dataset.SFMSoapDataset;
import org.talend.components.salesforce.marketing.generated.RetrieveOptions;
import org.talend.components.salesforce.marketing.generated.RetrieveRequest;
import org.talend.components.salesforce.marketing.generated.RetrieveRequestMsg;
import org.talend.components.salesforce.marketing.generated.RetrieveResponseMsg;
import org.talend.components.salesforce.marketing.service.soap.RecordBuilderService;
import org.talend.components.salesforce.marketing.service.soap.SoapConnectionService;
import org.talend.components.salesforce.marketing.service.soap.SoapMethodService;
import org.talend.components.salesforce.marketing.service.soap.SoapResponseService;
import org.talend.components.salesforce.marketing.service.soap.data.CommandLevelStatus;
import org.talend.components.salesforce.marketing.service.soap.data.SFMSoapEx;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;

@Slf4j
@RequiredArgsConstructor
@Documentation("Salesforce marketing SOAP Input.")
public class SFMSoapInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SFMSoapInputConfiguration configuration;

    private final RecordBuilderService recordBuilderService;

    private final SoapConnectionService connectionService;

    private final SoapMethodService soapUtilService;

    private final SoapResponseService responseService;

    /**
     * Either passed in by the mapper or opened in init; it is transient, so after deserialization
     * it is null and init opens a new one.
     */
    private transient SFMSoapEx soap;

    /**
     * Continuation id of the current retrieve. Null means the next request starts fresh, and after
     * each page it stays null unless the service reported more data.
     */
    private transient String requestId;

    /**
     * Insertion-ordered and free of duplicates, so requests list each property once, in schema
     * order.
     */
    private final transient Set<String> properties = new LinkedHashSet<>();

    private transient Iterator<Record> objectIterator;

    public SFMSoapInput(final SFMSoapInputConfiguration configuration, final RecordBuilderService recordBuilderService,
                        final SoapConnectionService connectionService, final SoapMethodService soapUtilService,
                        final SoapResponseService responseService, final SFMSoapEx soap) {
        this(configuration, recordBuilderService, connectionService, soapUtilService, responseService);
        this.soap = soap;
    }

    @PostConstruct
    public void init() {

        // The mapper's injected connection is reused when present; otherwise a connection is built
        // from the dataset's datastore.
        if (soap == null) {
            soap = connectionService.getConnection(configuration.getDataset().getDatastore());
        }
        SFMSoapDataset dataset = configuration.getDataset();

        // An empty schema means every retrievable property of the object type is requested;
        // otherwise each schema column's original DB column name is used.
        if (dataset.getSchema().isEmpty()) {
            String objectType = dataset.getObjectType();
            List<Pair<String, String>> retrievableProperties = soapUtilService.retrievableProperties(soap, objectType);
            retrievableProperties.forEach(it -> properties.add(it.getKey()));
        } else {
            dataset.getSchema().forEach(it -> properties.add(it.getOriginalDbColumnName()));
        }

    }

    @Producer
    public Record next() {
        if (objectIterator == null) {
            // The supplier reports whether a continuation id is held, and the function runs one
            // retrieve per call and returns that page's results.
            objectIterator = recordBuilderService.buildRecordIterator(soap, properties,
                    () -> requestId != null,
                    s -> {
                        RetrieveRequestMsg request = makeRequest();
                        RetrieveResponseMsg response = s.retrieve(request);
                        CommandLevelStatus status = responseService.handleResponse(response.getOverallStatus(),
                                OperationType.RETRIEVE);
                        // Any status other than MORE_DATA_AVAILABLE clears the id, which makes the
                        // supplier report false.
                        requestId = status == CommandLevelStatus.MORE_DATA_AVAILABLE ? response.getRequestID() : null;
                        return response.getResults().iterator();
                    });
        }

        if (objectIterator.hasNext()) {
            return objectIterator.next();
        }
        // Returning null tells the framework that this input has no more records.
        return null;
    }

    private RetrieveRequestMsg makeRequest() {
        RetrieveRequest retrieveRequest = new RetrieveRequest();
        String objectType = configuration.getDataset().getObjectType();
        retrieveRequest.setObjectType(objectType);
        retrieveRequest.getProperties().addAll(properties);

        RetrieveOptions retrieveOptions = new RetrieveOptions();
        retrieveOptions.setIncludeObjects(true);
        // A held id turns the request into a continuation of the earlier retrieve rather than a
        // new query.
        if (requestId != null) {
            retrieveRequest.setContinueRequest(requestId);
        }
        // When no batch size is set, the option is left out of the request.
        if (configuration.getBatchSize() != null) {
            retrieveOptions.setBatchSize(configuration.getBatchSize());
        }
        RetrieveRequestMsg request = new RetrieveRequestMsg();
        retrieveRequest.setOptions(retrieveOptions);
        request.setRetrieveRequest(retrieveRequest);
        return request;
    }
}
