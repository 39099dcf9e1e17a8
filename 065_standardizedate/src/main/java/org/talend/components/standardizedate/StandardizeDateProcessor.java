/*
 * Routes each incoming record through the date standardization service and emits it on at most one
 * of two flows. The constructor only stores its collaborators, and init must run before any
 * element, because it resolves the candidate patterns, parsing locale and output zone that
 * onElement passes to the service for every row. The service returns an outcome per row, and the
 * reject record takes priority over the main record. A runtime failure either stops the job or
 * drops the row, depending on dieOnError.
 */
package org.talend.components.standardizedate;

import static org.talend.components.standardizedate.configuration.StandardizeDateConstants.REJECT_FLOW_NAME;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.standardizedate.configuration.StandardizeDateProcessorConfiguration;
import org.talend.components.standardizedate.service.StandardizeDateService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.FixedSchema;

/**
 * Standardizes free-form date/timestamp values in selected columns. A thin row router
 * delegating parsing, rejection and record building to {@link StandardizeDateService}.
 *
 * <p>Data routed:
 * <ul>
 *   <li>Main: the standardized record produced by the service.</li>
 *   <li>Reject: rows for which the service produced a reject record.</li>
 * </ul>
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "StandardizeDate")
@Processor(name = "Date")
@Documentation("Standardizes free-form date/timestamp values in selected columns against a configurable date pattern library and routes unparseable rows to a reject flow.")
@FixedSchema(
        value = "StandardizeDateFixColumn",
        flows = { "__default__", REJECT_FLOW_NAME },
        watch = "configuration/dateColumns")
public class StandardizeDateProcessor implements Serializable {

    // Used only when dieOnError is off, to record the exception for a skipped row.
    private static final Logger log = LoggerFactory.getLogger(StandardizeDateProcessor.class);

    private static final long serialVersionUID = 1L;

    // Read in init for the locale and zone and in each row's error handling for dieOnError; the
    // whole object is also handed to the service.
    private final StandardizeDateProcessorConfiguration configuration;

    /**
     * Serialized with the processor.
     */
    private final StandardizeDateService service;

    private final RecordBuilderFactory recordBuilderFactory;

    /**
     * Candidate patterns resolved once in {@link #init()}, not re-derived per element.
     */
    private transient List<String> candidatePatterns;

    // Transient, like the other two resolved fields, so after deserialization they are null until
    // init runs again.
    private transient Locale parsingLocale;

    private transient ZoneId outputZoneId;

    public StandardizeDateProcessor(@Option("configuration") final StandardizeDateProcessorConfiguration configuration,
            final StandardizeDateService service, final RecordBuilderFactory recordBuilderFactory) {
        this.configuration = configuration;
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @PostConstruct
    public void init() {
        // The pattern list, locale and zone are resolved once per instance here, not per row;
        // onElement passes whatever these fields hold, so a row handled before init would pass
        // nulls.
        this.candidatePatterns = service.resolveCandidatePatterns(configuration);
        this.parsingLocale = service.resolveLocale(configuration.getParsingLocale());
        this.outputZoneId = service.resolveZoneId(configuration.getOutputTimeZone());
    }

    @ElementListener
    public void onElement(@Input final org.talend.sdk.component.api.record.Record input,
            @Output final OutputEmitter<org.talend.sdk.component.api.record.Record> result,
            @Output(REJECT_FLOW_NAME) final OutputEmitter<org.talend.sdk.component.api.record.Record> reject) {
        final StandardizeDateService.StandardizationOutcome outcome;
        try {
            // The record builder factory is passed along so that the service builds the output
            // records.
            outcome = service.standardize(input, configuration, candidatePatterns, parsingLocale, outputZoneId,
                    recordBuilderFactory);
        } catch (final RuntimeException e) {
            // Only RuntimeException is caught; with dieOnError true (the default) the same
            // exception propagates and the job stops on this row.
            if (configuration.isDieOnError()) {
                throw e;
            }
            // Unexpected failure: log it and skip the row instead of stopping the job.
            log.error("Unexpected error while standardizing record, skipping row", e);
            // The row is emitted on neither flow, so it vanishes from the output rather than
            // reaching reject.
            return;
        }
        // When the outcome carries a reject record the main record is not emitted, so a row never
        // appears on both flows.
        if (outcome.rejectRecord() != null) {
            reject.emit(outcome.rejectRecord());
        } else {
            result.emit(outcome.mainRecord());
        }
    }
}
