/*
 * Applies a configured transformation to records one at a time, with a one-time setup on the first
 * record. That setup resolves the fields to process from the configured scope, lets the subclass
 * compile and extend the schema, and builds an expression interpreter. For each later record, an
 * optional DSEL filter decides whether the subclass writes output for each resolved field or only
 * fills empty values for new columns. A canceled flag and a compile flag are shared across
 * records: a failed setup cancels the function, and every later record is then left untouched.
 * Date fields are exposed to the filter both as raw values and as epoch milliseconds.
 */
package org.talend.components.processing.functions;

import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.NotImplementedException;
import org.talend.components.common.dq.component.SemanticAware;
import org.talend.components.extensions.Function;
import org.talend.components.processing.date.DateUtils;
import org.talend.components.processing.date.FieldsDateParser;
import org.talend.components.processing.el.interpreter.api.CustomExprInterpreterFactory;
import org.talend.components.processing.el.interpreter.api.CustomExprValueFactory;
import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.exceptions.TechnicalException;
import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.helper.SemanticHelper;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.dataquality.statistics.quality.ValueQualityAnalyzer;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.sdk.component.api.record.Schema;

@Slf4j
public abstract class AbstractBaseFunction<C extends FunctionConfiguration> implements CancelableFunction {

    private static final long serialVersionUID = 4970535504078881508L;

    protected final C configuration;

    /**
     * Filled once by init from the configured scope; read for every record in applyOnRecord and by
     * fieldsToProcessHaveAllDictionaryType.
     */
    protected transient List<Schema.Entry> fieldsToProcess;

    /**
     * Once true, transform returns immediately for every record; no shown code resets it.
     */
    private boolean canceled;

    /**
     * Set in init's finally block, so a failed setup is not retried on later records.
     */
    private boolean compile;

    /**
     * Lazily created per-field cache of analyzers, keyed by field name.
     */
    private transient Map<String, ValueQualityAnalyzer> analyzers;

    /**
     * Replaced on each transform call; getDictionary reads the dictionary from the most recent
     * one.
     */
    private transient ExecutionContext executionContext;

    private transient ExprLangContext context;

    /**
     * Built once in init and reused for the filter of every record.
     */
    protected transient ExprInterpreter interpreter;

    /**
     * Example: a field named "age" whose original name is "Age", with suffix "_valid", gives
     * "Age_valid".
     */
    protected static String concatFieldToProcessOriginalFieldNameWith(final RecordBuilder recordBuilder, final String fieldName,
            final String suffix) {
        return getOriginalFieldName(recordBuilder, fieldName).concat(suffix);
    }

    /**
     * Throws IllegalStateException when the builder has no field with this name.
     */
    protected static String getOriginalFieldName(final RecordBuilder recordBuilder, final String fieldName) {
        return recordBuilder
                .getFieldByName(fieldName)
                .map(Schema.Entry::getOriginalFieldName)
                .orElseThrow(
                        () -> new IllegalStateException("Original field name not found for fieldName: " + fieldName));
    }

    /**
     * Called once in init, after fieldsToProcess is resolved and before addFieldsToSchema.
     */
    protected abstract void compile(RecordBuilder recordBuilder);

    protected abstract void addFieldsToSchema(RecordBuilder recordBuilder);

    /**
     * Called once per resolved field for each record that passes the filter.
     */
    protected abstract void applyAndWriteOutput(RecordBuilder recordBuilder, String fieldName);

    /**
     * Called for every current entry under DATASET or LINE scope, so functions using those scopes
     * must override it or init cancels the function.
     */
    protected boolean acceptFieldOnDatasetScope(final RecordBuilder recordBuilder, final String fieldName) {
        throw new NotImplementedException("acceptField implementation for DATASET scope");
    }

    protected AbstractBaseFunction(final C configuration) {
        this.configuration = configuration;
    }

    @Override
    public void transform(final ExecutionContext executionContext, final RecordBuilder recordBuilder) {
        log.debug("Field to process: '{}'", configuration.getFieldsToProcess());

        if (canceled || recordBuilder.isDeleted()) {
            return;
        }

        // The builder receives the configuration before any subclass hook runs for this record.
        recordBuilder.setCurrentConfiguration(configuration);

        this.executionContext = executionContext;

        // Only the first record triggers setup; init is synchronized and rechecks the flag, so
        // concurrent first calls set up once.
        if (!compile) {
            init(recordBuilder);
            // Setup failure cancels the function, so this first record is also left unprocessed.
            if (canceled) {
                return;
            }
        }

        applyOnRecord(recordBuilder);
    }

    protected void applyOnRecord(final RecordBuilder recordBuilder) {

        // Rechecked because this protected method can be called without going through transform.
        if (recordBuilder.isDeleted()) {
            return;
        }

        String dselExpression = configuration.getFilter();

        // The expression is empty or is a valid DSEL expression that applies to this record
        if (dselExpression == null || dselExpression.isEmpty() || isRecordMatchingFilter(dselExpression, recordBuilder,
                interpreter)) {
            // Fields are handled in the order fieldsToProcess was resolved.
            for (Schema.Entry field : fieldsToProcess) {
                applyAndWriteOutput(recordBuilder, field.getName());
            }
        } else {
            // The filter returns false for this record => we should still init empty values for new columns to prevent NPE
            addEmptyValuesIfCreateNewColumn(recordBuilder);
        }
    }

    protected abstract void addEmptyValuesIfCreateNewColumn(RecordBuilder recordBuilder);

    /**
     * Rebuilds the builder's field order so that fieldNameToAdd sits directly after
     * pivotFieldName.
     */
    protected void createNewColumnNextToProcessedColumn(RecordBuilder recordBuilder, String pivotFieldName,
            String fieldNameToAdd) {
        // create output column next to the column to process
        recordBuilder
                .newFieldsOrder(Schema.EntriesOrder.of(recordBuilder.getCurrentFieldOrder()).moveAfter(pivotFieldName, fieldNameToAdd));
    }

    synchronized void init(final RecordBuilder recordBuilder) {
        if (compile) {
            return;
        }
        try {

            // Fields are resolved first because the subclass compile and schema steps may rely on
            // fieldsToProcess.
            fieldsToProcess = getFieldsToProcess(recordBuilder);
            compile(recordBuilder);
            addFieldsToSchema(recordBuilder);

            // Expression Language - Initialization we don't care which context is chosen
            context = new ExprLangContext();
            context.setExprValueFactory(new CustomExprValueFactory());
            interpreter = CustomExprInterpreterFactory.create(context);
        } catch (Exception e) {
            // Any failure, including a BadConfigurationException from field resolution, cancels
            // with an empty reason, which cancel logs as unknown.
            log.error("Unable to use function '{}' due to unexpected error.", configuration.getClass().getName(), e);
            cancel("");
        } finally {
            compile = true;
        }
    }

    /**
     * getDictionary throws TechnicalException unless the configuration implements SemanticAware,
     * so a non-empty filter needs a SemanticAware configuration.
     */
    protected Boolean isRecordMatchingFilter(final String dselExpression, final RecordBuilder rb, final ExprInterpreter i) {

        // Add the dictionary snapshot from the transformation runtime context to the interpreter's context.
        i.getContext().getStore().put("dictionarySnapshot", getDictionary());

        // get the field name and values tuple for the record.
        Map<String, Object> recordData = getFieldValuePairs(rb);
        // Record values are stored before the expression is set and evaluated, so the expression
        // sees this record's data.
        i.storeValues(recordData);
        i.setExpression(dselExpression);
        Boolean evalResult = i.evalAsBoolean();
        log.debug("DSEL filter evaluated to {}", evalResult);
        return evalResult;
    }

    /**
     * Get the field name and value pairs from the RecordBuilder for the current processed record.
     * 
     * @param rb the RecordBuilder that contains the record data.
     * @return a map containing the names of the fields of the record, and for some of them the date.toLong value, and their
     * corresponding values.
     */
    private Map<String, Object> getFieldValuePairs(RecordBuilder rb) {
        List<Schema.Entry> recordEntries = rb.getCurrentEntries();

        // Sized to the entry count; date fields add one extra "_toLong" key each.
        Map<String, Object> fieldNamesAndValues = new HashMap<>(recordEntries.size());
        recordEntries.forEach(entry -> {
            Object value = rb.getValue(entry.getName());
            // Date fields also get a name_toLong entry holding epoch milliseconds in UTC, so
            // filters can compare dates numerically. Null or unparsable values become Long.MIN_VALUE.
            if (DateUtils.acceptField(rb, entry.getName())) {
                // Example: a date field "birth" whose value parses to 1970-01-02T00:00 gets
                // 86400000 under "birth_toLong", because the parsed date is read as UTC and
                // converted to milliseconds since the epoch.
                Long longValue = value == null ? Long.MIN_VALUE : FieldsDateParser.FieldDateParser
                        .getFromStats(entry.getName(), rb)
                        .parse(value.toString())
                        .map(date -> date.atZone(ZoneOffset.UTC).toInstant().toEpochMilli())
                        .orElse(Long.MIN_VALUE);
                fieldNamesAndValues.put(entry.getName() + "_toLong", longValue);
            }
            // The raw value is stored under the plain field name for every entry, even when it is
            // null.
            fieldNamesAndValues.put(entry.getName(), value);
        });

        return fieldNamesAndValues;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * An empty reason is logged as "Unknown Cancellation Reason"; the flag is set whatever the
     * reason.
     */
    protected void cancel(final String cancellationReason) {
        log.warn("Function {} has been canceled for the following reason: {}", getClass().getName(),
                cancellationReason.isEmpty() ? "Unknown Cancellation Reason" : cancellationReason);
        this.canceled = true;
    }

    private List<Schema.Entry> getFieldsToProcess(final RecordBuilder recordBuilder) {
        // A missing scope fails before the switch, so the default branch only catches scope values
        // not listed here.
        BadConfigurationException.assertNotNull(configuration.getScope(), "configuration.scope is missing");
        final List<Schema.Entry> fields;
        switch (configuration.getScope()) {
        case MULTI_COLUMNS:
            // Every listed name is resolved; an unknown name makes getFieldByNameOrThrow throw.
            BadConfigurationException.assertNotEmpty(Arrays.asList(configuration.getFieldsToProcess()),
                    "configuration.fieldsToProcess is required for scope=%s", Function.Scope.MULTI_COLUMNS);
            fields = Arrays
                    .stream(configuration.getFieldsToProcess())
                    .map(recordBuilder::getFieldByNameOrThrow)
                    .collect(Collectors.toList());
            break;

        case COLUMN:
        case CELL:
            // Only the first configured name is used; any further names are ignored for these
            // scopes.
            BadConfigurationException.assertNotEmpty(Arrays.asList(configuration.getFieldsToProcess()),
                    "configuration.fieldsToProcess is required for scope=%s", configuration.getScope());
            fields = Collections.singletonList(recordBuilder.getFieldByNameOrThrow(configuration.getFieldsToProcess()[0]));
            break;

        case DATASET:
        case LINE:
            // Keeps the current entries that the subclass accepts, in schema order.
            fields = recordBuilder
                    .getCurrentEntries()
                    .stream()
                    .filter(entry -> acceptFieldOnDatasetScope(recordBuilder, entry.getName()))
                    .collect(Collectors.toList());
            break;
        default:
            throw new BadConfigurationException("Unexpected scope: " + configuration.getScope());
        }
        // An empty result throws for every scope, including DATASET or LINE when no entry is
        // accepted.
        BadConfigurationException.assertNotEmpty(fields, "No fields to handle (scope=%s / fieldsToProcess=%s",
                configuration.getScope(),
                configuration.getFieldsToProcess());
        return fields;
    }

    protected DictionarySnapshot getDictionary() {
        // Only configurations implementing SemanticAware may reach the dictionary of the current
        // execution context.
        TechnicalException.assertTrue(SemanticAware.class.isAssignableFrom(configuration.getClass()),
                "SemanticAware interface is required to access to the semantic dictionary");
        return executionContext.getDictionary();
    }

    protected boolean fieldsToProcessHaveAllDictionaryType(final RecordBuilder recordBuilder) {
        DictionarySnapshot dict = getDictionary();
        // Resolution in init never leaves fieldsToProcess empty, so allMatch does not succeed
        // vacuously here.
        return fieldsToProcess
                .stream()
                .map(Schema.Entry::getName)
                .allMatch(fieldName -> SemanticHelper.hasDictionaryType(dict, recordBuilder, fieldName));
    }

    private ValueQualityAnalyzer getAnalyzer(final RecordBuilder recordBuilder, final String fieldName) {
        if (analyzers == null) {
            analyzers = new HashMap<>();
        }
        // The analyzer is built on the first request for a field, using that call's builder, and
        // reused for the same field on later records.
        return analyzers.computeIfAbsent(fieldName, f -> SemanticHelper.buildAnalyzer(recordBuilder, fieldName, getDictionary()));
    }

    protected boolean isValid(final RecordBuilder recordBuilder,
            final Schema.Entry field,
            final String value) {
        // Passes getAnalyzer as a lookup, so validation builds at most one analyzer per field.
        return SemanticHelper.isValid(this::getAnalyzer, recordBuilder, field, value);
    }

    protected boolean isValid(final RecordBuilder recordBuilder, final String fieldName) {
        // Looks up the entry and its current value in the builder; an unknown field name throws.
        return isValid(recordBuilder, recordBuilder.getFieldByNameOrThrow(fieldName), recordBuilder.getValue(fieldName));
    }

}
