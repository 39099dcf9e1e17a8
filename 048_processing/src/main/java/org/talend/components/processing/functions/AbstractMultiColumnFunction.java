/*
 * Base for functions that read several fields and write a single result field. addFieldsToSchema
 * builds the entry for that field once from createdFieldInfo. For each record, applyOnRecord
 * writes the result of apply when the configured filter is empty or matches, and writes an empty
 * string otherwise; in both cases the column is placed next to the last configured field to
 * process. The base class's per-field path is blocked by throwing.
 */
package org.talend.components.processing.functions;

import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Schema;

/**
 * Functions that uses multiple columns to generate one additional column
 */
public abstract class AbstractMultiColumnFunction<C extends FunctionConfiguration> extends AbstractBaseFunction<C> {

    private static final long serialVersionUID = 8706259607152171889L;

    /**
     * Null when createdFieldInfo returns an empty Optional; in that case
     * addEmptyValuesIfCreateNewColumn writes nothing.
     */
    protected transient Schema.Entry fieldToWrite;

    protected AbstractMultiColumnFunction(final C configuration) {
        super(configuration);
    }

    protected abstract Optional<Pair<String, DataType>> createdFieldInfo();

    @Override
    protected void addFieldsToSchema(final RecordBuilder recordBuilder) {
        // SchemaUtil resolves name clashes, so the created entry's name may carry a numeric
        // suffix.
        fieldToWrite = createdFieldInfo() //
                .map(fieldInfo -> SchemaUtil.createNewEntry(recordBuilder, fieldInfo.getLeft(), fieldInfo.getRight()))
                .orElse(null);
    }

    @Override
    public void applyOnRecord(final RecordBuilder recordBuilder) {
        String dselExpression = configuration.getFilter();
        // A null or empty filter means every record is processed, and short-circuiting skips the
        // interpreter entirely.
        if (dselExpression == null || dselExpression.isEmpty()
                || isRecordMatchingFilter(dselExpression, recordBuilder, interpreter)) {
            recordBuilder.with(fieldToWrite, apply(recordBuilder), Optional.empty());
            // The anchor is the last element of getFieldsToProcess: with fields a, b and c, the
            // result column goes right after c.
            createNewColumnNextToProcessedColumn(recordBuilder,
                    configuration.getFieldsToProcess()[configuration.getFieldsToProcess().length - 1], fieldToWrite.getName());
        } else {
            addEmptyValuesIfCreateNewColumn(recordBuilder);
        }
    }

    @Override
    protected void addEmptyValuesIfCreateNewColumn(RecordBuilder recordBuilder) {
        Optional.ofNullable(fieldToWrite).ifPresent(field -> {
            recordBuilder.with(field, "", Optional.empty());
            createNewColumnNextToProcessedColumn(recordBuilder,
                    configuration.getFieldsToProcess()[configuration.getFieldsToProcess().length - 1], field.getName());
        });
    }

    @Override
    protected void applyAndWriteOutput(final RecordBuilder recordBuilder, final String fieldToProcess) {
        // Multi-column results come only from applyOnRecord, which replaces the per-field path.
        throw new NotImplementedException("applyAndWriteOutput must not be implemented in AbstractMultiColumnFunction");
    }

    protected abstract String apply(RecordBuilder recordBuilder);

}
