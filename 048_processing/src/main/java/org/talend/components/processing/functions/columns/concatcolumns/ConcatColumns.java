/*
 * Joins the values of several selected fields into one new STRING column named
 * concatenate_columns, with an optional prefix and suffix and separators placed by the configured
 * condition. The base class supplies fieldsToProcess and calls apply for each record, and compile
 * has nothing to prepare.
 */
package org.talend.components.processing.functions.columns.concatcolumns;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.functions.AbstractMultiColumnFunction;
import org.talend.components.processing.functions.columns.concat.ConcatConfiguration;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;

public class ConcatColumns extends AbstractMultiColumnFunction<ConcatColumnsConfiguration> {

    private static final long serialVersionUID = 4580310441101184928L;

    private static final String NEW_COLUMN_NAME = "concatenate_columns";

    public ConcatColumns(final ConcatColumnsConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected Optional<Pair<String, DataType>> createdFieldInfo() {
        return Optional.of(Pair.of(NEW_COLUMN_NAME, DataType.STRING));
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        // nothing to do here
    }


    @Override
    protected String apply(final RecordBuilder recordBuilder) {
        // Null prefix, separator and suffix all count as empty. fieldsToProcess must hold at least
        // one field, because the first one is read with no check.
        final StringBuilder result = new StringBuilder(StringUtils.defaultString(configuration.getPrefix()));

        String previousValue = StringUtils
                .defaultString(recordBuilder.getValue(fieldsToProcess.get(0).getName()));
        result.append(previousValue);

        // previousValue moves only to non-empty values, so CONCAT_BOTH_NOT_EMPTY compares against
        // the last non-empty value. Values "a", "", "b" with separator "-" give "a-b", and
        // CONCAT_ALWAYS gives "a--b". Unlike Concat, this tests emptiness rather than blankness,
        // and a null condition adds no separator.
        for (int i = 1; i < fieldsToProcess.size(); i++) {
            final String currentValue = StringUtils.defaultString(recordBuilder.getValue(fieldsToProcess.get(i).getName()));

            if (ConcatConfiguration.ConcatSeparatorCondition.CONCAT_ALWAYS == configuration.getConcatSeparatorCondition()
                    || (ConcatConfiguration.ConcatSeparatorCondition.CONCAT_BOTH_NOT_EMPTY == configuration.getConcatSeparatorCondition()
                    && StringUtils.isNoneEmpty(previousValue, currentValue))) {
                result.append(StringUtils.defaultString(configuration.getSeparator()));
            }
            if (StringUtils.isNotEmpty(currentValue)) {
                previousValue = currentValue;
                result.append(currentValue);
            }
        }

        result.append(StringUtils.defaultString(configuration.getSuffix()));

        return result.toString();


    }


}
