/*
 * Turns the output configuration into an HTTP request config. It checks the datastore token,
 * starts from the shared base request and points a POST at the sprint's create-or-update resource.
 * It declares JSON content and prepares an empty JSON body, whose text StewardshipOutput later
 * fills with the records of each group.
 */
package org.talend.components.stewardship.output;

import org.talend.components.common.httpclient.api.BodyFormat;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Header;
import org.talend.components.http.configuration.RequestBody;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.service.AbstractTranslateService;
import org.talend.components.stewardship.common.RequestBuilder;
import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.components.stewardship.service.Validator;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.service.Service;

@Service
public class TranslateOutputService extends AbstractTranslateService<StewardshipOutputConfiguration> {

    @Service
    private Validator validator;

    @Override
    public RequestConfig translateConfiguration(final StewardshipOutputConfiguration configuration,
            final RuntimeContextHolder context) {
        final StewardshipDataset stewardDataset = configuration.getDataset();
        // The token is checked before any part of the request is built.
        validator.validateToken(stewardDataset.getDatastore().getToken());

        final RequestConfig request = RequestBuilder.buildBaseRequestConfig(stewardDataset, context);
        final Dataset httpDataset = request.getDataset();
        httpDataset.setMethodType("POST");
        httpDataset.setResource(RequestBuilder.createOrUpdateURI(stewardDataset.getSprint()));
        httpDataset
                .getHeaders()
                .add(new Header("Content-Type", "application/json", Header.HeaderQueryDestination.MAIN));
        httpDataset.setHasBody(true);
        // updateConfigInProcess writes the payload through getBody().setTextContent(), so the body
        // object has to exist before that call.
        httpDataset.setBody(new RequestBody());
        httpDataset.getBody().setType(BodyFormat.JSON);

        return request;
    }
}
