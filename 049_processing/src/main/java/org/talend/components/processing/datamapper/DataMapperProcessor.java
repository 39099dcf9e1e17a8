/*
 * Maps each incoming record through a query built once from the configured field mappings, then
 * sets configured original names on the resulting fields. The constructor turns the configuration
 * into query text. onElement hands each record to a lazily created interpreter through
 * executeQuery and converts the result into one or several records. Each of those goes through
 * addOriginalFieldProperty before it is emitted. The interpreter is kept across records, and only
 * its input schema and record change per call, while the nested Migration class rewrites stored
 * settings from older versions into the current key layout.
 */
package org.talend.components.processing.datamapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.tckdsl.DSLProcessorConverter;
import org.talend.components.tckdsl.DSLProcessorResult;
import org.talend.components.tckdsl.interpreter.TckMqlInterpreter;
import org.talend.components.tckdsl.interpreter.TckMqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.EmptyMqlScriptException;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.MigrationHandler;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Icon(value = Icon.IconType.CUSTOM, custom = "DataMapper")
@Processor(name = "DataMapper")
@Documentation("Matches the schema defined along the pipeline with the schema of the destination.")
@Version(value = 3, migrationHandler = DataMapperProcessor.Migration.class)
public class DataMapperProcessor implements Serializable {

    private final DataMapperProcessorConfiguration configuration;

    private final RecordBuilderFactory recordBuilderFactory;

    /**
     * Transient, so it is null after deserialization; executeQuery creates and scripts it on first
     * use and reuses it for every later record.
     */
    private transient TckMqlInterpreter interpreter;

    private final String query;

    private final String originalFieldNameKey = "talend.component.label";

    public DataMapperProcessor(@Option("configuration") final DataMapperProcessorConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        this.configuration = configuration;
        this.recordBuilderFactory = recordBuilderFactory;
        // Built once here and given to the interpreter when executeQuery first runs, so every
        // record runs the same script.
        this.query = DataMapperProcessorQueryUtils.buildQuery(configuration);
    }

    @ElementListener
    public void onElement(@Input final Record inputRecord, @Output final OutputEmitter<Record> main) {
        final DSLProcessorResult tqlResult;
        try {
            tqlResult = executeQuery(inputRecord);
        } catch (EmptyMqlScriptException eEmptyScript) {
            // emit the record as is if the query is empty
            main.emit(inputRecord);
            return;
        } catch (MqlInterpreterException e) {
            // Any other interpreter failure ends processing of this record by wrapping it in the
            // component's runtime exception, keeping the interpreter's message.
            throw new DataMapperProcessorException(e.getMessage(), e);
        }

        // here we either have a single record as output result
        if (!tqlResult.isMultiRecordsOutput()) {
            main.emit(addOriginalFieldProperty(tqlResult.getOutputRecord(), configuration));
        } else {
            // or a list of records
            for (Record output : tqlResult.getOutputRecords()) {
                main.emit(addOriginalFieldProperty(output, configuration));
            }
        }
    }

    /**
     * Converts stored settings of version 2 or lower, where each mapping held flat input,
     * inputType, output and outputType keys, into the nested inputs[0] and output layout. Newer
     * data is returned unchanged.
     */
    @Slf4j
    public static class Migration implements MigrationHandler {

        final static String PropertyPathPrefix = "configuration.ui[";

        @Override
        public Map<String, String> migrate(final int incomingVersion, final Map<String, String> incomingData) {
            if (incomingVersion <= 2) {
                Map<String, String> correctConfig = new HashMap<>(incomingData);
                // Walks mapping indexes from 0 and stops at the first index with neither an input
                // nor an expression key, so a gap in numbering ends the migration there. Reads
                // always come from the unmodified incomingData, so removing old keys from the copy
                // does not affect detection. Example: configuration.ui[0].input=name becomes
                // configuration.ui[0].inputs[0].name=name.
                for (int index = 0; configurationExists(incomingData, index); index++) { // loop on mapping
                    String oldInputNameKey = PropertyPathPrefix + index + "].input";
                    String oldInputTypeKey = PropertyPathPrefix + index + "].inputType";
                    String oldOutputNameKey = PropertyPathPrefix + index + "].output";
                    String oldOutputTypeKey = PropertyPathPrefix + index + "].outputType";
                    String newInputsNameKey = PropertyPathPrefix + index + "].inputs[0].name";
                    String newInputsTypeKey = PropertyPathPrefix + index + "].inputs[0].type";
                    String newOutputNameKey = PropertyPathPrefix + index + "].output.name";
                    String newOutputTypeKey = PropertyPathPrefix + index + "].output.type";

                    correctConfig.put(newInputsNameKey, incomingData.get(oldInputNameKey));
                    correctConfig.put(newOutputNameKey, incomingData.get(oldOutputNameKey));

                    correctConfig.remove(oldInputNameKey);
                    correctConfig.remove(oldOutputNameKey);

                    // Type keys are optional in old data, so they are moved only when present;
                    // otherwise no new type key is written.
                    if (incomingData.containsKey(oldInputTypeKey)) {
                        correctConfig.put(newInputsTypeKey, incomingData.get(oldInputTypeKey));

                        correctConfig.remove(oldInputTypeKey);
                    }
                    if (incomingData.containsKey(oldOutputTypeKey)) {
                        correctConfig.put(newOutputTypeKey, incomingData.get(oldOutputTypeKey));

                        correctConfig.remove(oldOutputTypeKey);
                    }
                }

                return correctConfig;
            } else {
                return incomingData;
            }
        }

        private static boolean configurationExists(Map<String, String> incomingData, int index) {
            String inputPropertyPathSufix = "].input";
            String expressionPropertyPathSufix = "].expression";
            String firstKey = PropertyPathPrefix + index + inputPropertyPathSufix;
            String secondKey = PropertyPathPrefix + index + expressionPropertyPathSufix;
            return (incomingData.containsKey(firstKey) || incomingData.containsKey(secondKey));
        }
    }

    private DSLProcessorResult executeQuery(@Input final Record inputRecord) {
        if (this.interpreter == null) {
            this.interpreter = TckMqlInterpreterFactory.create();
            this.interpreter.setRecordBuilderFactory(recordBuilderFactory);
            this.interpreter.setScript(query);
        }
        // Schema and record are set on every call because successive records can carry different
        // schemas while the script stays the same.
        this.interpreter.setInputSchema(inputRecord.getSchema());
        this.interpreter.setInputRecord(inputRecord);

        final Object result = this.interpreter.eval();
        // Produces either a single record or a list, which onElement tells apart with
        // isMultiRecordsOutput.
        return DSLProcessorConverter.convertFromTqlInterpreter(result, recordBuilderFactory);
    }

    /**
     * Sets a raw name on each output field whose mapping, found by the field's name, declares a
     * non-empty original name, and keeps the field order and the record's values. Example: a field
     * total whose mapping has original name Total Amount gets Total Amount as its raw name, while
     * fields without such a mapping are kept as they are.
     */
    private Record addOriginalFieldProperty(Record inputRecord, DataMapperProcessorConfiguration configuration) {
        List<Schema.Entry> newEntries = inputRecord.getSchema()
                .getEntries()
                .stream()
                .map(entry -> {
                    Optional<DataMapperProcessorConfiguration.Mapping> maybeMapping =
                            getMappingWithOutputName(entry.getName(), configuration);

                    if (maybeMapping.isPresent() && maybeMapping.get().getOutput().getOriginalName() != null
                            && !maybeMapping.get().getOutput().getOriginalName().isEmpty()) {
                        return recordBuilderFactory.newEntryBuilder(entry)
                                .withRawName(maybeMapping.get().getOutput().getOriginalName())
                                .build();
                    }
                    return entry;
                })
                .collect(Collectors.toList());

        // The builder starts from the existing schema, so every entry is removed first; adding the
        // rewritten list afterwards leaves only the new entries, in their original order.
        Schema.Builder newSchema = recordBuilderFactory.newSchemaBuilder(inputRecord.getSchema());
        inputRecord.getSchema().getEntries().forEach(entry -> newSchema.remove(entry.getName()));
        newEntries.forEach(newSchema::withEntry);

        // Values are taken from the source record and placed under the rebuilt schema.
        return recordBuilderFactory.newRecordBuilder(newSchema.build(), inputRecord).build();
    }

    /**
     * Only the first mapping with a matching output name is used; mappings with a null output or
     * output name are skipped.
     */
    public Optional<DataMapperProcessorConfiguration.Mapping> getMappingWithOutputName(String outputName,
            DataMapperProcessorConfiguration configuration) {
        return configuration.getUi()
                .stream()
                .filter(mapping -> mapping.getOutput() != null && outputName.equals(mapping.getOutput().getName()))
                .findFirst();
    }
}
