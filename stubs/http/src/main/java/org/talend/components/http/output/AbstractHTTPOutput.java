// Stand-in for the maker's HTTP connector: base of outputs that make a call per process(record). The subclass
// translates its configuration into a RequestConfig (kept, and changeable through getConfig()); the last answer is
// kept for the subclass to read.
package org.talend.components.http.output;

import java.io.Serializable;
import java.util.Optional;

import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.common.httpclient.api.HTTPClientException;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;

public abstract class AbstractHTTPOutput<C> implements Serializable {

    protected final C originalConfig;

    protected final HTTPClientService client;

    private final I18n i18n;

    private final RequestConfig config;

    private transient HTTPClient.HTTPResponse<?> lastServerResponse;

    protected AbstractHTTPOutput(final C originalConfig, final HTTPClientService client, final I18n i18n) {
        this.originalConfig = originalConfig;
        this.client = client;
        this.i18n = i18n;
        this.config = translateConfiguration(originalConfig);
    }

    protected abstract RequestConfig translateConfiguration(C configuration);

    public RequestConfig getConfig() {
        return config;
    }

    public I18n getI18n() {
        return i18n;
    }

    /** The answer of the last call made by process. */
    public HTTPClient.HTTPResponse<?> getLastServerResponse() {
        return lastServerResponse;
    }

    /** Makes the call the configuration describes now; the record (may be null) fills its {.input.x} placeholders. */
    public void process(final Record input) {
        try {
            lastServerResponse = client.invoke(client.convertConfiguration(config, input), config.isDieOnError(), Optional.empty());
        } catch (final HTTPClientException e) {
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, e.getMessage(), e);
        }
    }
}
