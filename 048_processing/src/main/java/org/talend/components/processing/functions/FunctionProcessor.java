/*
 * Component processor that runs one GenericFunction over each incoming record. It wraps the record
 * in a RecordBuilder, lets the function transform it, and emits the built record unless build
 * returns null. init must run before any element, because it creates the execution context and the
 * dictionary handler. The dictionary itself is loaded lazily, through the context, the first time
 * a function asks for it.
 */
package org.talend.components.processing.functions;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.talend.components.common.dq.provider.DictionaryHandler;
import org.talend.components.processing.exceptions.TechnicalException;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public abstract class FunctionProcessor implements Serializable {

    private static final long serialVersionUID = -1684060371676498815L;

    private final GenericFunction function;

    private final RecordBuilderFactory recordBuilderFactory;

    /**
     * Transient; it is created in init and released in preDestroy.
     */
    private transient DictionaryHandler dictionaryHandler;

    private transient GenericFunction.ExecutionContext executionContext;

    protected FunctionProcessor(GenericFunction function, RecordBuilderFactory recordBuilderFactory) {
        TechnicalException.assertNotNull(function, "function is required for processor=%s", getClass().getSimpleName());
        TechnicalException.assertNotNull(recordBuilderFactory, "recordBuilderFactory is required for processor=%s",
                getClass().getSimpleName());
        this.function = function;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    protected DictionarySnapshot getDictionarySnapshot() {
        // Reached only through the execution context's supplier, so dictionaryHandler is already
        // set by the time this runs, even though init creates it after the context.
        return dictionaryHandler.getDictionary(getClass().getClassLoader());
    }

    @PostConstruct
    public void init() {
        // The method reference defers the lookup, which is why the context can be created before
        // dictionaryHandler.
        executionContext = new GenericFunction.ExecutionContext(this::getDictionarySnapshot);
        dictionaryHandler = new DictionaryHandler();
    }

    @PreDestroy
    public void preDestroy() {
        dictionaryHandler.destroy();
    }

    @ElementListener
    public void onElement(@Input final Record inputRecord, @Output final OutputEmitter<Record> main) {
        RecordBuilder recordBuilder = new RecordBuilder(recordBuilderFactory, inputRecord);
        function.transform(executionContext, recordBuilder);
        Record outputRecord = recordBuilder.build();
        // A null build result drops the record, and nothing is emitted for it.
        if (outputRecord != null) {
            main.emit(outputRecord);
        }
    }

}
