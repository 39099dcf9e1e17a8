/*
 * Writes records to an SAP OData service through the generic OData output processor, after first
 * fetching a session cookie and a CSRF token from the server so they can be sent as headers.
 * translateConfig copies the SAP-specific options into the generic ODataOutputConfiguration that
 * the parent works with, converting the dataset through SapOdataService. init runs as the
 * post-construct hook: it sends a zero-row GET on the entity set asking for a token, reads the
 * Set-Cookie and x-csrf-token response headers, adds cookie, token and Content-Type headers to the
 * converted dataset, and only then calls the parent init.
 */
package org.talend.components.sap.output;

import java.net.URI;
import java.util.Collection;

import javax.annotation.PostConstruct;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.apache.olingo.commons.api.format.ContentType;
import org.talend.components.http.configuration.Param;
import org.talend.components.odata.dataset.OdataDataset;
import org.talend.components.odata.runtime.output.AbstractODataProcessor;
import org.talend.components.odata.runtime.output.ODataOutputConfiguration;
import org.talend.components.odata.service.ODataI18N;
import org.talend.components.odata.service.ODataService;
import org.talend.components.sap.service.I18n;
import org.talend.components.sap.service.SapOdataService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;

@Version
@Processor(name = "ODataOutput")
@Icon(custom = "SAPODataOutput", value = Icon.IconType.CUSTOM)
@Documentation("SAP OData Output component for writing data to SAP services using OData protocol.")
public class SapOdataOutput extends AbstractODataProcessor<SapOdataOutputConfig> {

    private static final String HEADER_COOKIE = "cookie";

    private static final String HEADER_SET_COOKIE = "set-cookie";

    /**
     * The same lowercase header name is used both to ask for the token and to send it back.
     */
    private static final String HEADER_X_CSRF_TOKEN = "x-csrf-token";

    /**
     * Kept in its SAP-specific form so init can read the SAP dataset, the raw-request flag and the
     * format.
     */
    private final SapOdataOutputConfig configuration;

    private final ODataService oDataService;

    protected final I18n i18n;

    public SapOdataOutput(@Option("configuration") final SapOdataOutputConfig configuration,
            final ODataService oDataService,
            final ODataI18N odataI18n,
            final I18n i18n) {
        super(configuration, oDataService, odataI18n);
        this.configuration = configuration;
        this.oDataService = oDataService;
        this.i18n = i18n;
    }

    /**
     * Copies every option field by field; only the dataset needs a conversion, since
     * SapOdataDataset and OdataDataset are different types.
     */
    @Override
    public ODataOutputConfiguration translateConfig(final SapOdataOutputConfig source) {
        final ODataOutputConfiguration target = new ODataOutputConfiguration();

        target.setBody(source.getBody());
        target.setBodyCharset(source.getBodyCharset());
        target.setDataset(SapOdataService.convertDataset(source.getDataset()));
        target.setFormat(source.getFormat());
        target.setKeyValue(source.getKeyValue());
        target.setOutputAction(source.getOutputAction());
        target.setUpdateType(source.getUpdateType());
        target.setUseRawRequest(source.isUseRawRequest());

        return target;
    }

    @Override
    @PostConstruct
    public void init() {
        // before executing the PostConstruct from our parent class retrieve the cookie and token first

        // retrieve cookies and x-csrf-token from server
        // use retrieved values as headers on next request

        final OdataDataset dataset = SapOdataService.convertDataset(configuration.getDataset());
        // The client is built from the same converted dataset that receives the headers below, so
        // the token request uses its root URL and entity set.
        final ODataClient client = oDataService.createClient(dataset);

        final URI uri = client
                .newURIBuilder(dataset.getDatastore().getRootUrl()) //
                .appendEntitySetSegment(dataset.getEntitySet()) //
                .top(0) // only request 0 rows
                .build();

        // A raw request returns the response as-is, so its headers can be read without parsing any
        // entities.
        final ODataRawRequest req = client.getRetrieveRequestFactory().getRawRequest(uri);
        req.setAccept(ContentType.APPLICATION_JSON.toContentTypeString());
        req.addCustomHeader(HEADER_X_CSRF_TOKEN, "Fetch"); // require token

        // Starts as null so the finally block can tell whether execute returned a response to
        // close.
        ODataRawResponse res = null;
        final Collection<String> cookieValues;
        final Collection<String> csrfTokenValues;

        try {
            res = req.execute();
            // cookie header may contain multiple values
            cookieValues = res.getHeader(HEADER_SET_COOKIE);
            // only the first csrf-token value is used
            csrfTokenValues = res.getHeader(HEADER_X_CSRF_TOKEN);
        } catch (final ODataClientErrorException e) {
            // Only client-error responses are wrapped with the localized message; any other
            // exception propagates unchanged.
            throw new ComponentException(i18n.errorFetchingCsrfToken(), e);
        } finally {
            // Closing in finally releases the response even when reading a header fails.
            if (res != null) {
                res.close();
            }
        }

        // Both checks run before any header is added, so a failed fetch leaves the dataset headers
        // untouched.
        if (cookieValues == null || cookieValues.isEmpty()) {
            throw new IllegalStateException(i18n.errorMissingCookies());
        }

        if (csrfTokenValues == null || csrfTokenValues.isEmpty()) {
            throw new IllegalStateException(i18n.errorMissingCsrfToken());
        }

        // Several Set-Cookie values become one Cookie header, for example "a=1" and "b=2" give
        // "a=1; b=2".
        final String cookie = String.join("; ", cookieValues);
        final Param cookieParam = new Param(HEADER_COOKIE, cookie);
        dataset.getHeaders().add(cookieParam);

        final String csrfToken = csrfTokenValues.iterator().next();
        final Param csrfTokenParam = new Param(HEADER_X_CSRF_TOKEN, csrfToken);
        dataset.getHeaders().add(csrfTokenParam);

        // content-type is json unless a raw request brings its own format
        if (!configuration.isUseRawRequest()) {
            final Param contentTypeParam = new Param("Content-Type", ContentType.APPLICATION_JSON.toContentTypeString());
            dataset.getHeaders().add(contentTypeParam);
        } else {
            // With a raw request the configured body format, application/json by default, is sent
            // as the Content-Type.
            final Param contentTypeParam = new Param("Content-Type", configuration.getFormat());
            dataset.getHeaders().add(contentTypeParam);
        }

        // Called last, once the cookie, token and Content-Type headers are in place.
        super.init();
    }

}
