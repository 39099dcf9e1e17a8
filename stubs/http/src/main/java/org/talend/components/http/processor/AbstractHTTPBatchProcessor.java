// Stand-in for the maker's HTTP connector: base of processors that make one call per group of input records. A
// translate service turns the configuration into a RequestConfig at postConstruct (with the runtime context); the
// subclass may change it for each group (updateConfigInProcess) before the call, whose answer is given out as records.
package org.talend.components.http.processor;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.service.AbstractTranslateService;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;

public abstract class AbstractHTTPBatchProcessor<T> implements Serializable {

    protected final T originalConfig;

    protected final HTTPClientService client;

    protected final RecordBuilderService recordBuilder;

    protected final AbstractTranslateService<T> translateService;

    protected final I18n i18n;

    @RuntimeContext
    protected transient RuntimeContextHolder context;

    private RequestConfig config;

    protected AbstractHTTPBatchProcessor(final T originalConfig, final HTTPClientService client, final RecordBuilderService recordBuilder,
            final AbstractTranslateService<T> translateService, final I18n i18n) {
        this.originalConfig = originalConfig;
        this.client = client;
        this.recordBuilder = recordBuilder;
        this.translateService = translateService;
        this.i18n = i18n;
    }

    public void postConstruct() {
        config = translateService.translateConfiguration(originalConfig, context);
    }

    public RequestConfig getConfig() {
        return config;
    }

    /** One call for the group; the records of its answer go to the emitter. */
    public void process(final List<Record> records, final OutputEmitter<Record> output) {
        try {
            updateConfigInProcess(config, records);
            final HTTPClient.HTTPResponse<Object> response = client.invoke(client.convertConfiguration(config, null),
                    config.isDieOnError(), getComponentExceptionOnDieOnError());
            recordBuilder.buildFixedRecord(response, config).forEachRemaining(output::emit);
        } catch (final ComponentException e) {
            throw e;
        } catch (final Exception e) {
            throw convertRaisedExceptionToComponentException(e, i18n);
        }
    }

    /** Changes the configuration for the group's call (e.g. its body); nothing by default. */
    protected void updateConfigInProcess(final RequestConfig config, final List<Record> records) {
        // nothing by default
    }

    /** Builds the exception raised for a status outside 2xx when dieOnError is set; empty for the default one. */
    protected Optional<BiFunction<HTTPClient.HTTPResponse, I18n, ComponentException>> getComponentExceptionOnDieOnError() {
        return Optional.empty();
    }

    protected ComponentException convertRaisedExceptionToComponentException(final Exception e, final I18n i18n) {
        return new ComponentException(ComponentException.ErrorOrigin.BACKEND,
                e.getMessage() == null ? e.getClass().getName() : e.getMessage(), e);
    }
}
