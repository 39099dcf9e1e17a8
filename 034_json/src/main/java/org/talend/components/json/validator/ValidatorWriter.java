/*
 * Validates the JSON text held in mapped input columns against per-column schemas and sorts each
 * incoming record into a success list or a reject list. The constructor builds both output schemas
 * once from the configured column definitions. write then resets the two lists, reads the
 * column-to-URI map and asks ValidatorService for validation messages for each mapped column. It
 * copies matching fields into a success record or, when the combined ExecutionResult is invalid,
 * into a reject record that also carries the result text. Callers must read getSuccessfulWrites or
 * getRejectedWrites after each write, because the next write clears them.
 */
package org.talend.components.json.validator;

import com.networknt.schema.ValidationMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.json.service.SchemaLoadException;
import org.talend.components.json.service.ValidatorService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
public class ValidatorWriter {

    /**
     * Extra output column names. Outside flow mode, all four are appended to the schema.
     * OUTPUT_EXECUTION_RESULT also names the reject column that outputReject fills with the result
     * text.
     */
    public static final String OUTPUT_SCHEMA_URI = "SchemaURI";
    public static final String OUTPUT_JSON_FILE = "JSONFile";
    public static final String OUTPUT_IS_VALID = "IsValid";
    public static final String OUTPUT_EXECUTION_RESULT = "ExecutionResult";

    /**
     * Configuration.
     */
    private ValidatorProcessorConfiguration config;

    /**
     * ValidatorService
     */
    private final ValidatorService service;

    /**
     * List of successfully processed records.
     */
    private final List<Record> successfulWrites = new ArrayList<>();

    /**
     * List of rejected records.
     */
    private final List<Record> rejectedWrites = new ArrayList<>();

    /**
     * Die on error flag.
     */
    private boolean dieOnError;

    /**
     * Output schema for successfully processed records.
     */
    private Schema outSchema;

    /**
     * Output schema for rejected records.
     */
    private Schema rejectSchema;

    /**
     * Builder for creating Record instances.
     */
    protected final RecordBuilderFactory recordBuilderFactory;

    /**
     * Counter to track total record processed.
     */
    private int totalCount;

    /**
     * Schemas are built here once and reused for every record. rejectSchema is only created in
     * flow mode, and outputReject relies on it being set.
     */
    public ValidatorWriter(ValidatorProcessorConfiguration config, RecordBuilderFactory recordBuilderFactory,
            ValidatorService service) {
        this.config = config;
        this.recordBuilderFactory = recordBuilderFactory;
        this.service = service;
        this.dieOnError = config.isDieOnError();
        boolean isFlowMode = ValidatorService.isFlowMode(config);
        // outSchema never gets the reject-only ExecutionResult column, so in flow mode valid
        // records carry just the configured fields.
        this.outSchema = getSchema(config.getSchema(), recordBuilderFactory, isFlowMode, false);
        if (isFlowMode) {
            this.rejectSchema = getSchema(config.getSchema(), recordBuilderFactory, isFlowMode, true);
        }
    }

    /**
     * Processes one record and leaves its output in one of the two lists, or in neither when the
     * input is null or an error is swallowed.
     */
    public void write(org.talend.sdk.component.api.record.Record input) throws Exception {
        totalCount++;

        // Clear previous output
        cleanWrites();

        log.debug("Running the record {} .", totalCount);

        try {
            handleRecord(input);
        } catch (Exception e) {
            // Service and configuration failures always propagate. Any other exception propagates
            // only with dieOnError; otherwise it is logged and the record produces no output.
            if (dieOnError || e instanceof ComponentException || e instanceof IllegalStateException
                    || e instanceof SchemaLoadException) {
                throw e;
            }
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Entry order is the configured columns first, then (outside flow mode) SchemaURI, JSONFile,
     * IsValid and ExecutionResult, then the reject-only ExecutionResult. Example: columns a and b
     * in flow mode give [a, b] for success and [a, b, ExecutionResult] for reject.
     */
    public static Schema getSchema(List<SchemaInfo> infos, RecordBuilderFactory recordBuilderFactory, boolean isFlowMode,
            boolean isRejectSchema) {
        Schema.Builder schemaBuilder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);
        convertBase(infos, recordBuilderFactory, schemaBuilder);
        if (!isFlowMode) {
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName(OUTPUT_SCHEMA_URI).withType(Schema.Type.STRING)
                    .withProp("field.size", "255").build());
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName(OUTPUT_JSON_FILE).withType(Schema.Type.STRING)
                    .withProp("field.size", "255").build());
            schemaBuilder.withEntry(
                    recordBuilderFactory.newEntryBuilder().withName(OUTPUT_IS_VALID).withType(Schema.Type.BOOLEAN).build());
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName(OUTPUT_EXECUTION_RESULT)
                    .withType(Schema.Type.STRING).build());
        }
        if (isRejectSchema) {
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName(OUTPUT_EXECUTION_RESULT)
                    .withType(Schema.Type.STRING).build());
        }
        return schemaBuilder.build();
    }

    private static void convertBase(List<SchemaInfo> infos, RecordBuilderFactory recordBuilderFactory,
            Schema.Builder schemaBuilder) {
        // A null column list yields a schema holding only the extra entries added by getSchema.
        if (infos == null) {
            return;
        }
        infos.stream().forEach(info -> {
            Schema.Entry entry = convertSchemaInfo2Entry(info, recordBuilderFactory);
            if (entry != null) {
                schemaBuilder.withEntry(entry);
            }
        });
    }

    private static Schema.Entry convertSchemaInfo2Entry(SchemaInfo info, RecordBuilderFactory recordBuilderFactory) {
        // Dynamic columns are left out of the schema. The null returned here is skipped by
        // convertBase.
        if ("id_Dynamic".equals(info.getTalendType())) {
            return null;
        }
        Schema.Entry.Builder entryBuilder = recordBuilderFactory.newEntryBuilder();
        // The label becomes the entry name and the original database column name its raw name. The
        // Talend type is mapped to a record type and also kept verbatim as a property.
        entryBuilder.withName(info.getLabel()).withRawName(info.getOriginalDbColumnName()).withNullable(info.isNullable())
                .withComment(info.getComment()).withDefaultValue(info.getDefaultValue())
                .withType(TalendTypeAndTckTypeConverter.convertTalendType2TckType(TalendType.get(info.getTalendType())))
                .withProp("talend.studio.type", info.getTalendType()).withProp("field.key", String.valueOf(info.isKey()));
        // Pattern, length and precision become properties only when set, and precision is stored
        // as field.scale. For example, length 10 and precision 2 give field.size=10 and
        // field.scale=2.
        if (info.getPattern() != null) {
            entryBuilder.withProp("field.pattern", info.getPattern());
        }
        if (info.getLength() != null) {
            entryBuilder.withProp("field.size", String.valueOf(info.getLength()));
        }
        if (info.getPrecision() != null) {
            entryBuilder.withProp("field.scale", String.valueOf(info.getPrecision()));
        }
        return entryBuilder.build();
    }

    /**
     * Returns the records successfully processed by the most recent call to {@link #write}. The list is cleared at the
     * start of every call.
     *
     * @return the list of records that were successfully written by the most recent call
     */
    public List<Record> getSuccessfulWrites() {
        // The returned view reflects the clear done by the next write, so callers that want to
        // keep these records must copy them first.
        return Collections.unmodifiableList(successfulWrites);
    }

    /**
     * Returns the records rejected by the most recent call to {@link #write}. The list is cleared at the start of every
     * call.
     *
     * @return the list of records that were rejected by the most recent call
     */
    public List<Record> getRejectedWrites() {
        return Collections.unmodifiableList(rejectedWrites);
    }

    private void cleanWrites() {
        // Both lists are cleared so output from a previous record is never returned again.
        successfulWrites.clear();
        rejectedWrites.clear();
    }

    private void handleRecord(org.talend.sdk.component.api.record.Record input) throws Exception {
        // The builder is created before the null check, so a null input simply yields no record in
        // either list.
        Record.Builder builder = recordBuilderFactory.newRecordBuilder(outSchema);
        if (input != null) {
            handleRecord4FlowMode(input, builder);
        }
    }

    private void handleRecord4FlowMode(Record input, Record.Builder builder) throws Exception {
        ColumnValidation[] validationsFlowMode = getColumnValidations4FlowMode(input);

        ExecutionResult executionResult = new ExecutionResult(validationsFlowMode);
        // ExecutionResult combines the per-column outcomes, and only a valid result produces a
        // success record.
        if (executionResult.isValid()) {
            for (Schema.Entry outField : outSchema.getEntries()) {
                // Values are matched by name, so an output column that is absent from the input is
                // written as null.
                Object outValue = getOutValue(input, outField);
                builder.with(outField, outValue);
            }
            successfulWrites.add(builder.build());
        } else {
            outputReject(input, executionResult);
        }
    }

    private void outputReject(Record input, ExecutionResult executionResult) {
        Record.Builder rejectBuilder = recordBuilderFactory.newRecordBuilder(rejectSchema);
        for (Schema.Entry outField : rejectSchema.getEntries()) {
            // The result column is filled with the ExecutionResult text, not copied from the
            // input, even if the input has a field of that name.
            if (outField.getName().equals(OUTPUT_EXECUTION_RESULT)) {
                rejectBuilder.with(outField, executionResult.toString());
                continue;
            }
            Object outValue = getOutValue(input, outField);
            rejectBuilder.with(outField, outValue);
        }
        rejectedWrites.add(rejectBuilder.build());
    }

    private ColumnValidation[] getColumnValidations4FlowMode(Record input) throws Exception {
        Map<String, String> allocateMap = getAllocateMap();
        int columnCount = 0;
        // The array length equals the number of distinct mapped keys, but slots are filled in
        // input-schema order and only for columns present in the input. With mappings a, b, c and
        // input columns c, a, the array is [c, a, null].
        ColumnValidation[] validationsFlowMode = new ColumnValidation[allocateMap.size()];
        for (Schema.Entry entry : input.getSchema().getEntries()) {
            if (allocateMap.containsKey(entry.getName())) {
                String schemaURI = allocateMap.get(entry.getName());

                setValidationsFlowMode(input, validationsFlowMode, columnCount, entry, schemaURI);

                columnCount++;
            }
        }
        return validationsFlowMode;
    }

    private void setValidationsFlowMode(Record input, ColumnValidation[] validationsFlowMode, int columnCount, Schema.Entry entry,
            String schemaURI) throws Exception {
        // Each slot records its column name and schema URI before validation, so blank or failing
        // columns still appear in the result.
        validationsFlowMode[columnCount] = new ColumnValidation();
        validationsFlowMode[columnCount].setColumnName(entry.getName());
        validationsFlowMode[columnCount].setSchemaURI(schemaURI);

        Object inputJsonContent = input.get(Object.class, entry.getName());
        // A null value is reported as a single violation instead of being validated.
        if (inputJsonContent == null) {
            Violation[] violations = new Violation[1];
            violations[0] = new Violation("the input json is blank");
            validationsFlowMode[columnCount].setViolations(violations);
            return;
        }

        try {
            Set<ValidationMessage> resultForFlowMode = getValidationMessagesFlowMode(inputJsonContent, schemaURI);
            // An empty message set leaves this slot without violations.
            if (!resultForFlowMode.isEmpty()) {
                Violation[] validations = new Violation[resultForFlowMode.size()];
                int i = 0;
                for (ValidationMessage validationMessage : resultForFlowMode) {
                    Violation violation = new Violation(validationMessage);
                    validations[i++] = violation;
                }
                validationsFlowMode[columnCount].setViolations(validations);
            }
        } catch (Exception e) {
            // These types signal service or configuration failures and propagate regardless of
            // dieOnError. Other errors become a single violation carrying the exception message,
            // unless dieOnError is set.
            if (e instanceof ComponentException || e instanceof IllegalStateException
                    || e instanceof SchemaLoadException) {
                throw e;
            }
            if (dieOnError) {
                throw e;
            }
            Violation[] violations = new Violation[1];
            violations[0] = new Violation(e.getMessage());
            validationsFlowMode[columnCount].setViolations(violations);
        }
    }

    private Set<ValidationMessage> getValidationMessagesFlowMode(Object inputJsonContent, String schemaURI)
            throws IOException, ComponentException {
        // The value is passed in its string form, so a column of any type is validated as text.
        return service.getValidationResult(inputJsonContent.toString(), schemaURI);
    }

    /**
     * Builds a fresh map on each call from the column mappings. A repeated input column name keeps
     * only the last URI.
     */
    public Map<String, String> getAllocateMap() {
        Map<String, String> allocateMap = new HashMap<>();
        for (Param param : config.getColumnMappingParams()) {
            allocateMap.put(param.getKey(), param.getValue());
        }
        return allocateMap;
    }

    private Object getOutValue(Record input, Schema.Entry outField) {
        Object outValue = null;
        // The lookup is by output entry name and yields null when the input has no such field.
        Schema.Entry inField = input.getSchema().getEntry(outField.getName());
        if (inField != null) {
            outValue = input.get(Object.class, inField.getName());
        }
        return outValue;
    }
}
