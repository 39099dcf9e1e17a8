/*
 * Runs a stored preparation against each incoming record and emits the result. Setup happens in
 * init: a token context is created from the datastore, the preparation is fetched with it, and an
 * execution context is built around a lazy dictionary supplier. Each record then goes through
 * Preparation.transform with that context, and destroy closes the context when processing ends.
 * The token context, preparation and context are transient, so after deserialization init must run
 * again before onElement.
 */
package org.talend.components.dataprep.processor;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.dataprep.datastore.PrepDataStore;
import org.talend.components.dataprep.preparation.Preparation;
import org.talend.components.dataprep.security.TokenContext;
import org.talend.components.dataprep.service.DataprepService;
import org.talend.components.dataprep.service.security.TokenService;
import org.talend.components.processing.functions.GenericFunction;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Version
@Processor(name = "Run")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-connector")
@Documentation("Processor for preparation.")
public class DataPrepProcessor implements Serializable {

    private static final long serialVersionUID = 3946418975135891819L;

    private final Configuration config;

    private final RecordBuilderFactory factory;

    @Service
    private final DataprepService service;

    @Service
    private final TokenService tokenService;

    /**
     * Transient and null until init creates it from the datastore.
     */
    private transient TokenContext tokens;

    private transient Preparation preparation = null;

    private transient GenericFunction.ExecutionContext context;

    public DataPrepProcessor(final Configuration configuration, final RecordBuilderFactory factory,
            final DataprepService service, final TokenService tokenService) {
        this.config = configuration;
        this.factory = factory;
        this.service = service;
        this.tokenService = tokenService;
    }

    @PostConstruct
    public void init() {
        final PrepDataStore dataStore = config.getDataStore();
        // The null checks keep values already set, so a repeated init neither creates a new token
        // context nor fetches the preparation again; the execution context, however, is rebuilt
        // each time.
        if (this.tokens == null) {
            this.tokens = tokenService.newTokenContext(dataStore);
        }
        if (this.preparation == null) {
            this.preparation = service.retrievePreparation(config, tokens);
        }
        this.context = buildContext();
    }

    @ElementListener
    public void onElement(@Input final Record inputRecord, @Output final OutputEmitter<Record> nextProcess) {
        log.debug("Incoming record schema: '{}'", inputRecord.getSchema().toString());
        // Throws ComponentException if the function was canceled; a null result is dropped instead
        // of emitted.
        final Record transformedRecord = preparation.transform(factory, context, inputRecord);
        if (transformedRecord != null) {
            nextProcess.emit(transformedRecord);
        }
    }

    @PreDestroy
    public void destroy() {
        // close the execution context once processing is finished
        if (context != null) {
            // Skipped when init never reached buildContext, for example when fetching the
            // preparation failed.
            context.close();
        }
    }

    private GenericFunction.ExecutionContext buildContext() {
        // The dictionary is supplied lazily, so it is retrieved only when a function asks for it,
        // and again on each such request because the supplier keeps no copy.
        final Supplier<DictionarySnapshot> dictionaryGetter = getDictionary();
        return new GenericFunction.ExecutionContext(dictionaryGetter);
    }

    private Supplier<DictionarySnapshot> getDictionary() {
        final PrepDataStore dataStore = config.getDataStore();
        // Without dictionary support the supplier yields null, so functions receive no dictionary
        // snapshot.
        if (!dataStore.isDictionary()) {
            return () -> null;
        }
        // The lambda captures the datastore and reads its endpoint, dictionary config and token
        // when it is called, not when it is built.
        return () -> service.retrieveDictionary(dataStore.lookupEndpointURL(), dataStore.getDictionaryConfig(),
                getDictionaryPAT(dataStore));
    }

    private String getDictionaryPAT(PrepDataStore dataStore) {
        // With PAT authentication the store's own token is reused; otherwise the dictionary
        // config's token, the field shown only for non-PAT authentication, is used.
        return dataStore.getAuthType() == PrepDataStore.AuthenticationType.PAT ? //
                dataStore.getPatAuthentication().getPat() : //
                dataStore.getDictionaryConfig().getPersonalTokenAccess();
    }

}
