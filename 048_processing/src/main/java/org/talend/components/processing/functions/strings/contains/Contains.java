/*
 * Tests whether each processed field value contains either a constant or another field's value
 * from the same record, returning "true" or "false" as text. The result name passed to the base
 * class is "_contains_" plus the target parameter, or nothing after it when that is null.
 */
package org.talend.components.processing.functions.strings.contains;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;

public class Contains extends AbstractSimpleFunction<ContainsConfiguration> {

    private static final long serialVersionUID = 7826763999137216757L;

    public Contains(final ContainsConfiguration configuration) {
        super(configuration, "_contains_" + StringUtils.defaultString(configuration.getTargetParam()), DataType.BOOLEAN);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        // Delegates the selected-field check to the configuration, using the first record.
        configuration.checkSelectedFieldParameter(firstRecord);
    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldName) {
        String originalValue = recordBuilder.getValue(fieldName);
        // A null value or a null target yields an empty string rather than a boolean.
        if (originalValue == null || configuration.getTargetParam() == null) {
            return "";
        }
        // In field mode a null other value becomes "", so "abc" then gives "true"; in constant
        // mode "abc" with constant "b" also gives "true".
        String referenceValue = configuration.isOtherField() ? StringUtils.defaultString(recordBuilder.getValue(configuration.getSelectedField()))
                : configuration.getConstantValue();
        return BooleanUtils.toStringTrueFalse(originalValue.contains(referenceValue));
    }
}
