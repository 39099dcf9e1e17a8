// Stand-in for the maker's HTTP connector: base of processors that make one call per input record. The subclass
// translates its configuration into a RequestConfig (kept, and changeable through getConfig()); each record's call
// is made and its answer given out as records.
package org.talend.components.http.processor;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.BiFunction;

import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.common.httpclient.api.HTTPClientException;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;

public abstract class AbstractHTTPProcessor<C> implements Serializable {

    protected final C originalConfig;

    protected final HTTPClientService client;

    protected final RecordBuilderService recordBuilder;

    protected final I18n i18n;

    private final RequestConfig config;

    protected AbstractHTTPProcessor(final C originalConfig, final HTTPClientService client, final RecordBuilderService recordBuilder,
            final I18n i18n) {
        this.originalConfig = originalConfig;
        this.client = client;
        this.recordBuilder = recordBuilder;
        this.i18n = i18n;
        this.config = translateConfiguration(originalConfig);
    }

    protected abstract RequestConfig translateConfiguration(C configuration);

    public RequestConfig getConfig() {
        return config;
    }

    public void process(final Record input, final OutputEmitter<Record> output) {
        final HTTPClient.HTTPResponse<Object> response;
        try {
            response = client.invoke(client.convertConfiguration(config, input), config.isDieOnError(),
                    Optional.ofNullable(getComponentExceptionOnDieOnError()));
        } catch (final HTTPClientException e) {
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, e.getMessage(), e);
        }
        recordBuilder.buildFixedRecord(response, config).forEachRemaining(output::emit);
    }

    /** Builds the exception raised for a status outside 2xx when dieOnError is set; null for the default one. */
    protected BiFunction<HTTPClient.HTTPResponse, I18n, ComponentException> getComponentExceptionOnDieOnError() {
        return null;
    }
}
