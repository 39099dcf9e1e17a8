package org.talend.components.pinecone.service.configuration;

import java.util.List;

import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.pinecone.dataset.PineconeDataset;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

/**
 * Facade service for internal purpose, hide all the logic from the processor
 * and provide public methods to be used there.
 */
@Service
public class PineconeInputFacadeService extends BaseService {

    /**
     * This facade only delegates; each method passes its arguments straight to the matching
     * service, and that service holds the logic.
     */
    @Service
    private PineconeInputValidationService validationService;

    @Service
    private PineconeRequestService requestService;

    @Service
    private PineconeConfigService configService;

    /**
     * {@link PineconeInputValidationService#validateInput(Record, PineconeDataset)}
     * @param input the input row
     * @param dataset the configuration which contains inputs configurations
     * @see PineconeInputValidationService#validateInput(Record, PineconeDataset)
     */
    public void validateInput(final Record input, final PineconeDataset dataset) {
        // Throws a ComponentException when the row does not satisfy the rules of the dataset's
        // operation.
        validationService.validateInput(input, dataset);
    }

    /**
     * {@link PineconeRequestService#recordToPineconeObject(Record, PineconeDataset)}
     * @param input the input row
     * @param dataset the configuration which contains inputs configurations
     * @return request body
     * @see PineconeRequestService#recordToPineconeObject(Record, PineconeDataset) 
     */
    public String recordToPineconeObject(final Record input, final PineconeDataset dataset) {
        // Builds the JSON request body for a single-row operation.
        return requestService.recordToPineconeObject(input, dataset);
    }

    /**
     * {@link PineconeRequestService#recordsToUpsertObject(List, PineconeDataset)}
     * @param records list of input records
     * @param dataset the configuration which contains inputs configurations
     * @return request body
     * @see PineconeRequestService#recordsToUpsertObject(List, PineconeDataset)
     */
    public String recordsToUpsertObject(final List<Record> records, final PineconeDataset dataset) {
        // Builds one upsert body from a batch of records, so callers decide the batch size.
        return requestService.recordsToUpsertObject(records, dataset);
    }

    /**
     * {@link PineconeRequestService#recordToGetIndexStatsObject(PineconeDataset)}
     * @param dataset the configuration which contains inputs configurations
     * @return request body
     * @see PineconeRequestService#recordToGetIndexStatsObject(PineconeDataset)
     */
    public String recordToGetIndexStatsObject(final PineconeDataset dataset) {
        // The body depends only on the dataset, with no input row involved.
        return requestService.recordToGetIndexStatsObject(dataset);
    }

    /**
     * {@link PineconeConfigService#modifyRequestConfig(Record, PineconeDataset, RequestConfig)}
     * @param input input record
     * @param pineDataset input configurations
     * @param requestConfig request config object to modify
     */
    public void modifyRequestConfig(final Record input, final PineconeDataset pineDataset, final RequestConfig requestConfig) {
        // Changes the given request config in place and returns nothing.
        configService.modifyRequestConfig(input, pineDataset, requestConfig);
    }
}
