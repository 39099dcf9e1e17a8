/*
 * Turns a delete configuration into the request config used by the generic HTTP client. It first
 * checks the datastore token, then starts from the shared base request for the dataset and shapes
 * it by mode. Delete-by-id becomes a POST to the id-deletion resource with an empty JSON body,
 * which StewardshipDelete later fills with ids. Delete-by-filter becomes a DELETE on the sprint's
 * records resource, with query parameters built by ParamService. Validator and ParamService are
 * injected by the framework as services.
 */
package org.talend.components.stewardship.delete;

import org.talend.components.common.httpclient.api.BodyFormat;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Header;
import org.talend.components.http.configuration.RequestBody;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.service.AbstractTranslateService;
import org.talend.components.stewardship.common.RequestBuilder;
import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.components.stewardship.service.ParamService;
import org.talend.components.stewardship.service.Validator;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.service.Service;

@Service
public class TranslateDeleteService extends AbstractTranslateService<StewardshipDeleteConfiguration> {

    @Service
    private Validator validator;

    @Service
    private ParamService paramService;

    @Override
    public RequestConfig translateConfiguration(final StewardshipDeleteConfiguration configuration,
            final RuntimeContextHolder context) {
        final StewardshipDataset stewardDataset = configuration.getDataset();
        // Runs before any request config exists, so anything the validator raises stops
        // translation at this point.
        validator.validateToken(stewardDataset.getDatastore().getToken());

        final RequestConfig request = RequestBuilder.buildBaseRequestConfig(stewardDataset, context);
        final Dataset httpDataset = request.getDataset();

        if (configuration.isDeleteById()) {
            translateById(httpDataset, stewardDataset.getSprint());
        } else {
            translateFilter(httpDataset, stewardDataset, configuration.getDeleteRecordMetadata());
        }
        return request;
    }

    private static void translateById(final Dataset httpDataset, final String sprintId) {
        httpDataset.setMethodType("POST");
        httpDataset.setResource(RequestBuilder.deleteByIdURI(sprintId));
        // The header is appended to the list rather than replacing it, so it adds to whatever
        // headers the base request already carries.
        httpDataset.getHeaders().add(new Header("Content-Type", "application/json", Header.HeaderQueryDestination.MAIN));
        httpDataset.setHasBody(true);
        // A fresh body replaces any body on the base request. Its text content stays empty here
        // and is set for each group from the input ids.
        httpDataset.setBody(new RequestBody());
        httpDataset.getBody().setType(BodyFormat.JSON);
    }

    private void translateFilter(final Dataset httpDataset, final StewardshipDataset stewardDataset,
            final DeleteRecordMetadata metadata) {
        httpDataset.setMethodType("DELETE");
        httpDataset.setResource(RequestBuilder.recordsURI(stewardDataset.getSprint()));
        // The filter parameters are appended to whatever query parameters the base request already
        // holds, not put in their place.
        httpDataset.setHasQueryParams(true);
        httpDataset.getQueryParams().addAll(paramService.addDeleteFilters(stewardDataset, metadata));
    }
}
