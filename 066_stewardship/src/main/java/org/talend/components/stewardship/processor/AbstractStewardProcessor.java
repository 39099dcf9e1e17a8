/*
 * Base for batch processors that send records to a stewardship HTTP endpoint through the inherited
 * batch machinery and add stewardship-specific error reporting. process hands each input batch to
 * the parent together with a private emitter. That emitter does not forward records. It reads the
 * "data" array of each response record and logs every entry whose status is missing or outside
 * 2xx. For die-on-error, the function built here creates an exception whose message carries the
 * response body, and falls back to a status-only message if the body cannot be read. Subclasses
 * pick the configuration type and share the injected JSON, i18n, steward and parameter services.
 */
package org.talend.components.stewardship.processor;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.BiFunction;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.common.httpclient.api.HTTPClientException;
import org.talend.components.http.processor.AbstractHTTPBatchProcessor;
import org.talend.components.http.service.AbstractTranslateService;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.stewardship.service.JsonService;
import org.talend.components.stewardship.service.ParamService;
import org.talend.components.stewardship.service.StewardService;
import org.talend.components.stewardship.service.StewardshipI18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;

/**
 * T is the serializable configuration type that is passed up to AbstractHTTPBatchProcessor
 * together with the HTTP, record and translation services.
 */
@Slf4j public abstract class AbstractStewardProcessor<T extends Serializable>
    extends AbstractHTTPBatchProcessor<T> {
    /**
     * Injected services held for subclasses; they are set once in the constructor and never
     * reassigned.
     */
    protected final JsonService jsonService;

    protected final StewardshipI18n stewardsI18n;

    protected final StewardService stewardService;

    protected final ParamService paramService;

    protected AbstractStewardProcessor(T configuration, HTTPClientService clientService,
                                    RecordBuilderService recordBuilderService,
                                    AbstractTranslateService<T> translateService, I18n i18n,
                                    final JsonService jsonService, StewardshipI18n stewardsI18n,
                                    StewardService stewardService, ParamService paramService) {
        super(configuration, clientService, recordBuilderService, translateService, i18n);
        this.jsonService = jsonService;
        this.stewardsI18n = stewardsI18n;
        this.stewardService = stewardService;
        this.paramService = paramService;
    }

    /**
     * A new ReporterEmitter is passed for each batch, so every response record the parent produces
     * reaches its emit method for status checks.
     */
    protected void process(@Input final List<Record> input) {
        super.process(input, new ReporterEmitter(stewardsI18n));
    }

    @Override
    protected Optional<BiFunction<HTTPClient.HTTPResponse, I18n, ComponentException>> getComponentExceptionOnDieOnError() {
        // Reading the body can itself throw HTTPClientException; in that case the message drops
        // the body and uses the generic i18n text built only from the status code and reason.
        return Optional.of((response, i18n) -> {
            try {
                final String bodyAsString = response.getBodyAsString();
                return new ComponentException(stewardsI18n
                    .responseStatusIsNotOK(response.getStatus().getCodeWithReason(),
                        bodyAsString));
            } catch (HTTPClientException e) {
                return new ComponentException(
                    i18n.responseStatusIsNotOK(response.getStatus().getCodeWithReason()));
            }
        });
    }

    /**
     * Each emitted value must hold a "data" array of per-item results. A value without it is
     * logged as an error and skipped. Inside the array, an item whose "status" is absent or
     * outside 200..299 is logged as a warning: 201 passes, while 300 or 404 warns. Nothing is
     * thrown, so one bad item does not interrupt the loop over the others.
     */
    private record ReporterEmitter(StewardshipI18n stewardsI18n)
        implements OutputEmitter<Record> {
        @Override
        public void emit(final Record value) {
            final Collection<Record> data = value.getArray(Record.class, "data");
            if (data == null) {
                log.error(stewardsI18n.notExpectedResponse(value.toString()));
                return;
            }
            for (Record datum : data) {
                final OptionalInt optionalStatus = datum.getOptionalInt("status");
                if (optionalStatus.isEmpty() || optionalStatus.getAsInt() < 200
                    || optionalStatus.getAsInt() >= 300) {
                    log.warn(stewardsI18n.notExpectedResponse(datum.toString()));
                }
            }
        }
    }
}
