/*
 * Runs a configured DSQL query over a JSON string taken from one column of each incoming record
 * and emits one or more records built from the result. The interpreter is built once in init and
 * reused for every element; onNext checks the query, picks the input column, transforms the JSON,
 * logs the interpreter's status and then dispatches on the result type. Arrays, JSON records and
 * plain values each have their own emit path, steered by the output column mode and the
 * emitMultiRows flag. Output is either a copy of the input record with one string column replaced
 * or appended, or a new record holding one string column per selected JSON field.
 */
package org.talend.components.dsql4json.processor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.dsql4json.migration.Dsql4JsonMigrationHandler;
import org.talend.components.dsql4json.service.Dsql4JsonAnnotationHelper;
import org.talend.components.dsql4json.service.Dsql4JsonMessages;
import org.talend.components.dsql4json.service.Dsql4JsonService;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;
import org.talend.maplang.mql.interpreter.json.impl.JsonArray;
import org.talend.maplang.mql.interpreter.json.impl.JsonRecord;
import org.talend.maplang.mql.interpreter.json.impl.JsonValueUtil;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;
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
import org.talend.sdk.component.api.record.Schema.Entry;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(value = 2, migrationHandler = Dsql4JsonMigrationHandler.class)
@Icon(value = Icon.IconType.CUSTOM, custom = "dsql4json-component")
@Processor(name = "4Json")
@Documentation("Transforms JSON data in incoming records using DSQL queries.")
@Slf4j
public class Dsql4JsonProcessor implements Serializable {

    private static final long serialVersionUID = -5735256062293743439L;

    /** Component version. */
    public static final int VERSION = 2;

    /**
     * Holds the query, the output column mode, the output schema name list and the input/output
     * column names; it is read again on every element.
     */
    private final Dsql4JsonConfig configuration;

    private final Dsql4JsonService service;

    private final Dsql4JsonAnnotationHelper annotationHelper;

    private final RecordBuilderFactory recordBuilderFactory;

    private final Dsql4JsonMessages msg;

    /**
     * Not serialized and null until init runs, so onNext relies on init having been called first;
     * each element reuses this single instance.
     */
    private transient JsonMqlInterpreter jsonInterpreter = null;

    public Dsql4JsonProcessor(
        @Option("configuration") final Dsql4JsonConfig configuration,
        final Dsql4JsonService service,
        final RecordBuilderFactory recordBuilderFactory,
        Dsql4JsonMessages msg
    ) {
        this.configuration = configuration;
        this.service = service;
        // Created here rather than injected; used only to derive the interpreter's input name from
        // the script.
        this.annotationHelper = new Dsql4JsonAnnotationHelper();
        this.recordBuilderFactory = recordBuilderFactory;
        this.msg = msg;
    }

    @PostConstruct
    public void init() {
        // The interpreter's context keeps the execution status that onNext reads after each
        // transform, so this shared instance also carries per-element state.
        this.jsonInterpreter = service.initJsonInterpreter(configuration);
    }

    /**
     * Transforms the JSON column of each incoming element and emits one or more output elements.
     */
    @ElementListener
    public void onNext(
        @Input final Record defaultInput,
        @Output final OutputEmitter<Record> defaultOutput
    ) {
        log.debug("Incoming record schema: '{}'", defaultInput.getSchema().toString());

        checkConfiguration();

        List<Entry> inputEntries = defaultInput.getSchema().getEntries();
        // With a one-column schema, that column is used whatever name is configured.
        String inputColumnName = getInputJsonColumnName(inputEntries);

        // The check is skipped for a single column, because that name comes from the schema itself
        // and always exists.
        if(inputEntries.size() > 1 && !containsColumn(defaultInput, inputColumnName)) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, msg.inputColumnNotFound(inputColumnName));
        }

        // The JSON must sit in a string column.
        String inputJson = defaultInput.getString(inputColumnName);
        Object result = transform(jsonInterpreter, configuration, inputJson);

        // Status problems are only logged here; they never stop the result from being emitted.
        checkStatus(jsonInterpreter.getContext().getExecutionStatus());

        emit(defaultInput, defaultOutput, result, inputColumnName);
    }

    private void checkConfiguration() {
        // A null or whitespace-only query is rejected on every element, before any column is
        // looked up.
        if(configuration.getDsqlQuery() == null || configuration.getDsqlQuery().isBlank()) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, msg.noScriptProvided());
        }
    }

    private void emit(Record defaultInput, org.talend.sdk.component.api.processor.OutputEmitter<Record> defaultOutput, Object result, String inputColumnName) {
        // When transform passed the raw input through unchanged, the result is a String and takes
        // the plain-value branch.
        if(result instanceof JsonArray jsonArray) {

            emitForJsonArray(defaultInput, defaultOutput, jsonArray, inputColumnName);

        } else if(result instanceof JsonRecord jsonRecord){

            emitForJsonRecord(defaultInput, defaultOutput, jsonRecord, inputColumnName);

        } else {
            // A string, number or boolean has no fields, so it cannot be spread across several
            // output columns.
            if(isMultipleColumnsOutput()) {
                throw new ComponentException(msg.outputTypeIncompatibleWithMultiColumns());
            } else {
                // Case of a simple data (string/number/boolean)
                // Replace only one column
                Record outputRecord = buildRecordForOneColumn(defaultInput, result, getOutputColumnName(inputColumnName));
                defaultOutput.emit(outputRecord);
            }
        }
    }

    private boolean isMultipleColumnsOutput() {
        return configuration.getOutputColumnMode() == Dsql4JsonConfig.OutputColumnMode.MULTIPLE_COLUMNS;
    }

    private void emitForJsonArray(
        Record defaultInput,
        org.talend.sdk.component.api.processor.OutputEmitter<Record> defaultOutput,
        JsonArray jsonArray,
        String inputColumnName
    ) {
        // An array of non-records cannot feed multiple columns, whatever the emitMultiRows flag
        // says.
        if(!isArrayOfRecord(jsonArray) && isMultipleColumnsOutput()) {
            throw new ComponentException(msg.outputTypeIncompatibleWithMultiColumns());
        }

        if(configuration.emitMultiRows) {
            // Each array item becomes its own record holding only the fields named in the
            // configured schema list.
            if(isArrayOfRecord(jsonArray) && isMultipleColumnsOutput()) {
                // Multi rows / Multi columns
                List<String> outputColumnNames = configuration.getSchema();
                List<String> fieldNames = getFieldNamesFromArrayOfRecord(jsonArray);
                // The field names are used only to test for emptiness: an empty array emits no
                // record at all. For example, two record items with schema list [a] emit two
                // records, each with one string column a.
                if(!fieldNames.isEmpty()) {
                    jsonArray.getItems().stream().forEach(item -> {
                        Record outputRecordItem = buildRecordForMultiColumns((JsonRecord) item, outputColumnNames);
                        defaultOutput.emit(outputRecordItem);
                    });
                }
            } else {
                // Multi rows / 1 column
                String outputColumnName = getOutputColumnName(inputColumnName);
                // Each item, including record items, is serialized into the output column of a
                // copy of the input record; three items give three records that differ only in
                // that column.
                jsonArray.getItems().stream().forEach(item -> {
                    Record outputRecord = buildRecordForOneColumn(defaultInput, item, outputColumnName);
                    defaultOutput.emit(outputRecord);
                });
            }
        } else {
            // In single-row mode an array of records cannot be mapped onto several columns; every
            // other array is written whole, as one JSON string, into one column.
            if(!configuration.emitMultiRows && isArrayOfRecord(jsonArray) && isMultipleColumnsOutput()) {
                throw new ComponentException(msg.arrayOfRecordMultiColumnsError());
            }
            // Case : 1 row
            // The array is emit as it is
            Record outputRecord = buildRecordForOneColumn(defaultInput, jsonArray, getOutputColumnName(inputColumnName));
            defaultOutput.emit(outputRecord);
        }
    }

    private void emitForJsonRecord(
        Record defaultInput,
        org.talend.sdk.component.api.processor.OutputEmitter<Record> defaultOutput,
        JsonRecord jsonRecord,
        String inputColumnName
    ) {
        if(isMultipleColumnsOutput()) {
            // The input record's columns are dropped; only JSON fields that are also in the schema
            // list are emitted.
            Record outputRecord = buildRecordForMultiColumns(jsonRecord, configuration.getSchema());
            defaultOutput.emit(outputRecord);
        } else {
            Record outputRecord = buildRecordForOneColumn(defaultInput, jsonRecord, getOutputColumnName(inputColumnName));
            defaultOutput.emit(outputRecord);
        }
    }

    /**
     * Column order follows the JSON record's own fields, not the schema list; schema names missing
     * from the JSON add no column, and a null list yields an empty record. Every value is written
     * as a string through json2string.
     */
    private Record buildRecordForMultiColumns(JsonRecord jsonRecord, List<String> outputColNames) {
        Record.Builder builder = recordBuilderFactory.newRecordBuilder();

        jsonRecord.fieldSet().forEach(entry -> {
            String fieldName = entry.getKey();
            if(outputColNames != null && outputColNames.contains(fieldName)) {
                Object fieldValue = entry.getValue();
                builder.withString(fieldName, JsonValueUtil.json2string(fieldValue));
            }
        });
        return builder.build();
    }

    private boolean isArrayOfRecord(JsonArray jsonArray) {
        // Decided from the array's item schema, not by looking at the items.
        return jsonArray.getMqlSchema().getItemSchema() instanceof RecordMqlSchema;
    }

    private List<String> getFieldNamesFromArrayOfRecord(JsonArray jsonArray) {
        // An empty array has no field names: no rows.
        if(isArrayOfRecord(jsonArray) && !jsonArray.getItems().isEmpty()) {
            // Only the first item's schema is read; later items are assumed to share it.
            JsonRecord jsonRecord = (JsonRecord) jsonArray.getItems().get(0);
            return jsonRecord
                .getRecordMqlSchema()
                .getFields()
                .stream()
                .map(f -> f.getName())
                .toList();
        }
        return Collections.emptyList();
    }

    private String getInputJsonColumnName(List<Entry> inputEntries) {
        String columnName = null;

        // For example, a schema with only "payload" gives "payload"; two or more columns give the
        // configured name, which may be null.
        if (inputEntries.size() == 1) {
            columnName = inputEntries.get(0).getName();
        } else {
            // Flow Mode (multiple columns schema)
            // -> use the configuration parameter
            columnName = configuration.getInputColumnName();
        }

        return columnName;
    }

    /**
     * Returns the name of the column to be used as output.
     */
    private String getOutputColumnName(String inputColumnName) {
        String outputColumnName = inputColumnName;

        // Examples: schema [out] gives "out"; with [a, b] and an output column set, the configured
        // output name; with [a, b], none set and the input name in the list, the input name;
        // otherwise a warning and still the input name. A null or empty list keeps the input name.
        if(configuration.getSchema() != null && configuration.getSchema().size() == 1) {
            // Return name of the column defined in the output schema
            outputColumnName = configuration.getSchema().get(0);

        } else if(configuration.getSchema() != null && configuration.getSchema().size() > 1) {
            if(!configuration.isSetOutputColumn() && !configuration.getSchema().contains(inputColumnName)) {
                // Input column name NOT an output schema -> problem
                log.warn(msg.outputColumnNotFound(outputColumnName));
            } else if (configuration.isSetOutputColumn()){
                outputColumnName = configuration.getOutputColumnName();
            }
        }

        return outputColumnName;
    }

    private Object transform(JsonMqlInterpreter interpreter, Dsql4JsonConfig config, String inputJson) {
        Object result = null;
        String script = config.getDsqlQuery();
        // The service decides whether there is something to evaluate; otherwise the input string
        // is returned as is.
        if(service.hasScriptAndInputJson(script, inputJson)) {
            interpreter.setScript(config.getDsqlQuery());
            // The input is registered under the name the helper derives from the script.
            interpreter.setInput(annotationHelper.getInputName(script), inputJson);
            try {
                // The payload may be a JsonArray, a JsonRecord or a plain value, and emit
                // dispatches on which one it is.
                result = interpreter.evalAsPayload();
            } catch(MqlInterpreterException e) {
                // The interpreter's full message is kept as the component error text and the
                // original exception as its cause.
                throw new ComponentException(e.getFullMessage(), e);
            }
        } else {
            // Returns the Json as is
            result = inputJson;
        }

        return result;
    }

    private Record buildRecordForOneColumn(Record inputRecord, Object result, String outputColumnName) {
        // Serialized once, so the same string is used whether it replaces a column or is appended.
        String outputJson = JsonValueUtil.json2string(result);
        Record.Builder builder = recordBuilderFactory.newRecordBuilder();
        boolean isReplaced = false;

        // Copies each input column in schema order; the match against the output name is checked
        // only for STRING entries.
        for(Entry entry : inputRecord.getSchema().getEntries()) {
            String name = entry.getName();
            switch(entry.getType()) {
                case STRING :
                    if(name.equals(outputColumnName)) {
                        builder.withString(name, outputJson);
                        isReplaced = true;
                    } else {
                        builder.withString(name, inputRecord.getString(name));
                    }
                    break;

                case INT:
                    // The optional getters skip null values, so a null numeric or boolean column
                    // is left unset rather than written.
                    inputRecord.getOptionalInt(name).ifPresent(v -> builder.withInt(name, v));
                    break;
                case LONG:
                    inputRecord.getOptionalLong(name).ifPresent(v -> builder.withLong(name, v));
                    break;
                case FLOAT:
                    // getOptionalFloat yields an OptionalDouble, hence the cast back to float.
                    inputRecord.getOptionalFloat(name).ifPresent(v -> builder.withFloat(name, (float) v));
                    break;
                case DOUBLE:
                    inputRecord.getOptionalDouble(name).ifPresent(v -> builder.withDouble(name, v));
                    break;
                case BOOLEAN:
                    inputRecord.getOptionalBoolean(name).ifPresent(v -> builder.withBoolean(name, v));
                    break;
                case BYTES:
                    builder.withBytes(name, inputRecord.getBytes(name));
                    break;
                case DATETIME:
                    builder.withDateTime(name, inputRecord.getDateTime(name));
                    break;
                case DECIMAL:
                    builder.withDecimal(name, inputRecord.getDecimal(name));
                    break;
                case RECORD:
                    builder.withRecord(name, inputRecord.getRecord(name));
                    break;
                case ARRAY:
                    // The entry overload keeps the array's element schema from the input.
                    builder.withArray(entry, inputRecord.getArray(Object.class, entry.getName()));
                    break;
                default:
                    // Any other entry type stops the element with an error naming the column.
                    throw new ComponentException(msg.unsupportedType(entry.getType().toString(), name));

            }
        } // next entry

        // For example, input columns id INT and json STRING with output column "result" give id,
        // json, result.
        if(!isReplaced) {
            // Adds an additional column at the end
            builder.withString(outputColumnName, outputJson);
        }

        return builder.build();
    }

    private boolean containsColumn(Record inputRecord, String colName) {
        // The comparison is exact and case-sensitive.
        return inputRecord.getSchema().getEntries().stream().anyMatch(entry -> entry.getName().equals(colName));
    }

    private void checkStatus(MqlExecutionStatus status) {
        SeverityLevel severityLevel = status.getHighestSeverityLevel();
        // An OK severity returns without logging anything.
        if(severityLevel.isOK()) {
            return;
        }
        // INFO and WARN are logged at their own level and any other severity at error; this never
        // throws.
        switch(status.getHighestSeverityLevel()) {
            case INFO:
                if(log.isInfoEnabled())
                    log.info(status.toString());
                break;
            case WARN:
                if(log.isWarnEnabled())
                    log.warn(status.toString());
                break;
            default:
                log.error(status.toString());
                break;
        }
    }

}
