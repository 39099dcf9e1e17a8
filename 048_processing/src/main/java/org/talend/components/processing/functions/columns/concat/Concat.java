/*
 * Computes one string per processed field: the prefix, the field's value, optionally a separator
 * plus the value of a second selected field, then the suffix. The base class drives it. compile
 * receives a record for the selected-field check, apply builds each value, and createdFieldInfo
 * names a STRING column when createNewField is on. The configuration is the only state and is only
 * read.
 */
package org.talend.components.processing.functions.columns.concat;

import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Schema;

public class Concat extends AbstractSimpleFunction<ConcatConfiguration> {

    private static final long serialVersionUID = 8059219921004588223L;

    private static final String COLUMN_NAMES_SEPARATOR = "_";

    public Concat(final ConcatConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected boolean isCreateNewField() {
        return configuration.getCreateNewField();
    }

    @Override
    protected Pair<String, DataType> createdFieldInfo(final RecordBuilder recordBuilder, final String fieldName) {
        // The new column is always STRING because apply only returns strings; its name comes from
        // getNewColumnName.
        return Pair.of(getNewColumnName(recordBuilder, fieldName), DataType.STRING);
    }

    @Override
    protected void compile(final RecordBuilder firstRecord) {
        configuration.checkSelectedFieldParameter(firstRecord);
    }

    @Override
    protected String apply(final RecordBuilder recordBuilder, final String fieldName) {
        final StringBuilder newValue = new StringBuilder();
        // Null values become empty strings, so the later blank checks and appends never see null.
        final String firstValue = StringUtils.defaultString(recordBuilder.getValue(fieldName));
        final String selectedColumn = StringUtils.defaultString(configuration.getSelectedField());
        final String secondValue = StringUtils.defaultString(recordBuilder.getValue(selectedColumn));

        // First field
        Optional.ofNullable(configuration.getPrefix()).ifPresent(newValue::append);
        // defaultIfBlank drops whitespace-only values, so a first value of "  " adds nothing.
        newValue.append(StringUtils.defaultIfBlank(firstValue, ""));
        // Other field
        if (configuration.isOtherField()) {
            // A missing condition falls back to CONCAT_BOTH_NOT_EMPTY, the same as the
            // configuration default.
            final ConcatConfiguration.ConcatSeparatorCondition concatCondition = ObjectUtils
                    .defaultIfNull(configuration.getConcatSeparatorCondition(),
                            ConcatConfiguration.ConcatSeparatorCondition.CONCAT_BOTH_NOT_EMPTY);
            final String separator = StringUtils.defaultString(configuration.getSeparator());

            // Example with separator " ": "John" and "Doe" give "John Doe". If the second value is
            // blank, CONCAT_BOTH_NOT_EMPTY yields "John" and CONCAT_ALWAYS yields "John ".
            // Blankness, not emptiness, is tested here.
            if (concatCondition == ConcatConfiguration.ConcatSeparatorCondition.CONCAT_ALWAYS
                    || (concatCondition == ConcatConfiguration.ConcatSeparatorCondition.CONCAT_BOTH_NOT_EMPTY
                    && StringUtils.isNoneBlank(firstValue, secondValue))) {
                newValue.append(separator);
            }
            newValue.append(StringUtils.defaultIfBlank(secondValue, ""));
        }
        Optional.ofNullable(configuration.getSuffix()).ifPresent(newValue::append);

        return newValue.toString();
    }

    /**
     * Builds the name from original field names, and a field not found in the record adds an empty
     * string. With another field selected, "first" and "last" give "first_last". Otherwise prefix
     * "p_" and suffix "_s" around "name" give "p_name_s".
     */
    private String getNewColumnName(final RecordBuilder recordBuilder, final String fieldName) {
        final String sourceColumnName = recordBuilder.getFieldByName(fieldName)
                .map(Schema.Entry::getOriginalFieldName).orElse("");

        if (configuration.isOtherField()) {
            final String selectedColumnName = recordBuilder
                    .getFieldByName(configuration.getSelectedField())
                    .map(Schema.Entry::getOriginalFieldName)
                    .orElse("");
            return sourceColumnName + COLUMN_NAMES_SEPARATOR + selectedColumnName;
        } else {
            return StringUtils.defaultString(configuration.getPrefix())
                    + sourceColumnName
                    + StringUtils.defaultString(configuration.getSuffix());
        }
    }


}
