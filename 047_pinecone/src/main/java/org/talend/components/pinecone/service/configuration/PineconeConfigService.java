/*
 * Adjusts the outgoing HTTP request settings for the FETCH operation. It turns the input's id
 * value into one or more "ids" query parameters and adds a namespace parameter when one is set.
 * For any other operation it returns at once and leaves the request config untouched.
 */
package org.talend.components.pinecone.service.configuration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.http.configuration.Param;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.pinecone.dataset.PineconeDataset;
import org.talend.components.pinecone.service.PineconeI18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

/**
 * Pinecone component specific configurations helper service.
 */
@Slf4j
@Service
public class PineconeConfigService extends BaseService {

    @Service
    private PineconeI18n pineI18n;

    /**
     * Modify request config for the current operation.
     * @param input input record
     * @param pineDataset input configurations
     * @param config request config object to modify
     */
    public void modifyRequestConfig(final Record input, final PineconeDataset pineDataset, final RequestConfig config) {
        if (pineDataset.getOperation() != PineconeDataset.Operation.FETCH)
            return;

        // Assumes the record has an id column, as the FETCH validation requires. Without one,
        // entry is null and the next line throws.
        final Schema.Entry entry = input.getSchema().getEntry("id");
        final Schema.Type type = entry.getType();
        final Schema elementSchema = entry.getElementSchema();
        final List<Param> queryParams = config.getDataset().getQueryParams();
        // Clears any query parameters already on the request's dataset, so only this record's ids
        // and namespace are sent.
        queryParams.clear();
        if (type == Schema.Type.ARRAY) {
            final Schema.Type elementType = elementSchema.getType();
            if (elementType != Schema.Type.STRING
                    && elementType != Schema.Type.INT
                    && elementType != Schema.Type.LONG)  {
                throw new ComponentException(ComponentException.ErrorOrigin.USER,
                        pineI18n.warnUnsupportedIdType("id", elementType));
            }
            // One parameter per element, in array order. For example, a LONG array [3, 5] gives
            // ids=3 and ids=5.
            input.getArray(Object.class, "id").stream()
                    .map(it -> new Param("ids", String.valueOf(it)))
                    .forEach(queryParams::add);
        } else if (type == Schema.Type.STRING || type == Schema.Type.INT || type == Schema.Type.LONG) {
            queryParams.add(new Param("ids", String.valueOf(input.get(Object.class, "id"))));
        } else {
            throw new ComponentException(ComponentException.ErrorOrigin.USER,
                    pineI18n.warnUnsupportedIdType("id", type));
        }

        // Only an empty id array leaves the list empty; in that case the flag keeps its previous
        // value.
        if (!queryParams.isEmpty())
            config.getDataset().setHasQueryParams(true);

        final String namespace = pineDataset.getNamespace();
        // isEmpty rather than isBlank, so a namespace of only spaces is still added.
        if (!StringUtils.isEmpty(namespace))
            config.getDataset().getQueryParams().add(new Param("namespace", namespace));

    }

}
