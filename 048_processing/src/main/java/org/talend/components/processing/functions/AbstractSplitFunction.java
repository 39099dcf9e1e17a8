/*
 * Base for functions that turn one field into several new fields. For each field to process,
 * addFieldsToSchema asks getNewFieldNames for the new names and types and builds the entries in
 * that order, keyed by the source field name. applyAndWriteOutput writes the array from apply into
 * those entries by position. It then chains the columns so the first follows the source field and
 * each later one follows the one before it. Records that are not processed still get the columns,
 * filled with empty strings.
 */
package org.talend.components.processing.functions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Schema;

public abstract class AbstractSplitFunction<C extends FunctionConfiguration> extends AbstractBaseFunction<C> {

    private static final long serialVersionUID = 7962400517944716256L;

    /**
     * Maps each source field name to its new entries, in the order getNewFieldNames returned them.
     * Being transient, it is rebuilt by addFieldsToSchema.
     */
    protected transient Map<String, List<Schema.Entry>> fieldsToWrite;

    protected AbstractSplitFunction(final C configuration) {
        super(configuration);
    }

    /**
     * The LinkedHashMap return type fixes the order of the output columns by insertion order.
     */
    protected abstract LinkedHashMap<String, DataType> getNewFieldNames(RecordBuilder recordBuilder, String fieldName);

    protected abstract String[] apply(RecordBuilder recordBuilder, String fieldToProcess);

    @Override
    protected void addFieldsToSchema(final RecordBuilder recordBuilder) {
        fieldsToWrite = this.fieldsToProcess.stream() //
                .map(Schema.Entry::getName) //
                .collect(Collectors.toMap(Function.identity(),
                        fieldToProcess -> getNewFieldNames(recordBuilder, fieldToProcess) //
                                .entrySet() //
                                .stream() //
                                .map(field -> SchemaUtil.createNewEntry(recordBuilder, field.getKey(), field.getValue())) //
                                .collect(Collectors.toList())));
    }

    @Override
    protected void applyAndWriteOutput(final RecordBuilder recordBuilder, final String fieldName) {
        String[] outputValue = apply(recordBuilder, fieldName);
        // A null array writes nothing for this field, so the record gets none of its new columns.
        if (outputValue == null) {
            return;
        }

        List<Schema.Entry> fields = fieldsToWrite.get(fieldName);
        IntStream.range(0, fields.size())//
                .forEach(index -> {
                    // Missing values are padded: with three new fields and an output of ["x",
                    // "y"], the third field gets "". Values beyond the number of fields are
                    // ignored.
                    String newValue = index < outputValue.length ? outputValue[index] : "";
                    recordBuilder.with(fields.get(index), newValue, Optional.empty());
                });

        // create the new columns
        this.createNewColumnNextToProcessedColumn(recordBuilder, fieldName, fields.get(0).getName());
        // Each new column is placed after its predecessor, so new fields f0, f1 and f2 end up in
        // the order source, f0, f1, f2.
        IntStream//
                .range(1, fields.size())//
                .forEach(index -> this.createNewColumnNextToProcessedColumn(recordBuilder, fields.get(index - 1).getName(),
                        fields.get(index).getName()));
    }

    @Override
    protected void addEmptyValuesIfCreateNewColumn(RecordBuilder recordBuilder) {
        Optional.ofNullable(fieldsToWrite).orElseGet(Collections::emptyMap).forEach((pivotFieldName, fields) -> {
            IntStream.range(0, fields.size()).forEach(index -> {
                recordBuilder.with(fields.get(index), "", Optional.empty());
                // Uses the same chaining as applyAndWriteOutput: index 0 anchors on the source
                // field, and each later index anchors on the previous new field.
                createNewColumnNextToProcessedColumn(recordBuilder,
                        index == 0 ? pivotFieldName : fields.get(index - 1).getName(), fields.get(index).getName());
            });
        });
    }
}
