/*
 * The framework builds the processor with its configuration and the two services. init then runs
 * before any element: it gives the service the configuration and record factory, and only then
 * builds the ValidatorWriter on all three. For each record, onElement hands the record to the
 * writer. It then emits whatever the writer lists as successful on the main output and whatever it
 * lists as rejected on "reject". Runtime exceptions from the writer propagate unchanged, while
 * checked ones are wrapped in a ComponentException.
 */
package org.talend.components.json.validator;

import java.io.Serializable;

import javax.annotation.PostConstruct;

import org.talend.components.json.service.ValidatorService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Validates the mapped JSON columns of each row against their JSON schemas: valid rows go to the main flow
 * (projected on the configured schema), invalid ones to "reject" with an ExecutionResult column.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "JSONValidator")
@Processor(name = "Validator")
@Documentation("Validates JSON columns against JSON schemas and routes rows to main or reject.")
public class ValidatorProcessor implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The branch name the rejected rows go to, and the key under which the Host returns them.
     */
    public static final String REJECT = "reject";

    private final ValidatorProcessorConfiguration configuration;

    /**
     * The service and factory are transient, so they are not serialized with the processor. The
     * writer is transient too and is rebuilt by init.
     */
    private final transient ValidatorService service;

    private final transient RecordBuilderFactory recordBuilderFactory;

    /**
     * It is null until init runs, so onElement depends on init having been called first.
     */
    private transient ValidatorWriter writer;

    public ValidatorProcessor(@Option("configuration") final ValidatorProcessorConfiguration configuration,
            final ValidatorService service, final RecordBuilderFactory recordBuilderFactory) {
        this.configuration = configuration;
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @PostConstruct
    public void init() {
        // The service reads the draft and encoding settings from its own configuration field.
        service.setConfiguration(configuration);
        service.setBuilderFactory(recordBuilderFactory);
        // The writer is created after the service is configured, so it receives a service that
        // already holds the configuration and factory.
        writer = new ValidatorWriter(configuration, recordBuilderFactory, service);
    }

    @ElementListener
    public void onElement(@Input final Record input, @Output final OutputEmitter<Record> main,
            @Output(REJECT) final OutputEmitter<Record> reject) {
        try {
            writer.write(input);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ComponentException(e.getMessage(), e);
        }
        // Emission happens only after write returns. A row whose write throws therefore reaches
        // neither output.
        writer.getSuccessfulWrites().forEach(main::emit);
        writer.getRejectedWrites().forEach(reject::emit);
    }
}
