/*
 * Fetches one secret from the credential provider over HTTP and exposes it both as a record and as
 * the SECRET return variable. The inherited HTTP input calls translateConfiguration, which turns
 * the user configuration into a GET request with query parameters and raw-text output. next takes
 * the response body, parses it as JSON and emits a record with a single "secret" field. The last
 * extracted secret is kept in a field so that finish, run at teardown, can publish it through the
 * runtime context.
 */
package org.talend.components.cyberark.input;

import java.io.StringReader;
import java.util.ArrayList;

import javax.annotation.PreDestroy;
import javax.json.Json;
import javax.json.JsonString;
import javax.json.stream.JsonParser;

import org.apache.cxf.common.util.StringUtils;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Datastore;
import org.talend.components.http.configuration.Format;
import org.talend.components.http.configuration.Param;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.input.AbstractHTTPInput;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;

@Version(1)
@Emitter(name = "Input", optionalRow = true)
@Documentation("Cyberark CCP Input component.")
@Icon(value = Icon.IconType.CUSTOM, custom = "cyberark_input")
@ReturnVariables.ReturnVariable(value = "SECRET", description = "Cyberark secret content")
public class CyberarkRestSource extends AbstractHTTPInput<CyberarkRestReaderConfiguration>
{
    /**
     * Last value extracted by next and read by finish. It stays null if no response body was ever
     * received.
     */
    private String secret;

    /**
     * Runtime context used only by finish, which checks it for null before use.
     */
    @RuntimeContext
    private transient RuntimeContextHolder context;

    public CyberarkRestSource(@Option("configuration") final CyberarkRestReaderConfiguration configuration,
                              final HTTPClientService httpClientService, final RecordBuilderService recordBuilderService, final I18n i18n)
    {
        super(configuration, httpClientService, recordBuilderService, i18n);
    }

    @Override
    protected RequestConfig translateConfiguration(final CyberarkRestReaderConfiguration config) {
        // The host becomes the base against which the fixed resource path is requested.
        final Datastore connection = new Datastore();
        connection.setConnectionTimeout(config.getDataset().getDatastore().getConnectionTimeout());
        connection.setBase(config.getDataset().getDatastore().getHost());
        connection.setBypassCertificateValidation(config.getDataset().getDatastore().isBypassCertificateValidation());


        final Dataset dataset = new Dataset();
        dataset.setDatastore(connection);

        // Set dataset "Simple" properties
        dataset.setMethodType("GET");
        // Fixed accounts endpoint of the provider's web service, relative to the host base.
        dataset.setResource("AIMWebService/api/accounts");
        dataset.setHasQueryParams(true);
        dataset.setQueryParams(new ArrayList<>());
        // AppID, Safe, Folder and Object are always added, even when their values are empty; only
        // Reason is conditional. For example, folder "root" and object "db" produce Folder=root
        // and Object=db.
        dataset.getQueryParams().add(new Param("AppID", config.getDataset().getAppId()));
        dataset.getQueryParams().add(new Param("Safe", config.getDataset().getSafe()));
        dataset.getQueryParams().add(new Param("Folder", config.getFolder()));
        dataset.getQueryParams().add(new Param("Object", config.getObjectName()));
        if (!StringUtils.isEmpty(config.getReason())) {
            dataset.getQueryParams().add(new Param("Reason", config.getReason()));
        }
        // Force "raw" payload format
        dataset.setFormat(Format.RAW_TEXT);

        // Configuration "Simple" properties
        final RequestConfig translatedConfig = new RequestConfig();
        translatedConfig.setDataset(dataset);
        // Request errors are handled in die-on-error mode rather than being passed on as records.
        translatedConfig.setDieOnError(true);

        return translatedConfig;
    }

    @Producer
    @Override
    public Record next() {

        // The parent performs the request and returns the response as a record whose "body" field
        // holds the raw text. A null record or a null body makes this method return null, which
        // ends emission.
        final Record secretRecord = super.next();
        if (secretRecord != null && secretRecord.getString("body") != null) {
            secret = processResult(secretRecord);
            // The output has exactly one string field, "secret". It holds the Content value, or
            // null when the response has none.
            return getRecordBuilder().getRecordBuilderFactory().newRecordBuilder().withString("secret", secret).build();
        }

        return null;
    }

    private String processResult(final Record responseRecord) {
        // The body is read as a JSON object whose "Content" member is the secret. The
        // try-with-resources block closes the parser on every path.
        try (final JsonParser parser = Json.createParser(new StringReader(responseRecord.getString("body")))) {
            // getObject() reads from the START_OBJECT event, so the parser is moved onto it first.
            parser.next();
            final JsonString secretValue = parser.getObject().getJsonString("Content");
            // A missing Content key yields null instead of an exception.
            return secretValue != null ? secretValue.getString() : null;
        }
    }

    @PreDestroy
    public void finish() {
        // Publishes the last secret as the SECRET return variable declared on the class. This is
        // skipped when no runtime context is available.
        if (context != null) {
            context.set("SECRET", secret);
        }
    }
}
