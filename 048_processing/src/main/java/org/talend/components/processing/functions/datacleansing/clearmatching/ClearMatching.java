/*
 * Column function that clears a field's value when it matches the configured value under the
 * configured operator. For fields typed BOOLEAN, it also clears the value when it equals the
 * chosen TRUE/FALSE option, ignoring case. The matcher is built once in compile, so compile must
 * run before apply. Values that do not match pass through unchanged, and null stays null.
 */
package org.talend.components.processing.functions.datacleansing.clearmatching;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.helper.MatchingValueHelper;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;

public class ClearMatching extends AbstractSimpleFunction<ClearMatchingConfiguration> {

    private static final long serialVersionUID = 2149476121183689121L;

    /**
     * Transient and not serialized; compile must set it before apply uses it.
     */
    private transient MatchingValueHelper matchingValueHelper;

    public ClearMatching(final ClearMatchingConfiguration configuration) {
        super(configuration, false);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        matchingValueHelper = new MatchingValueHelper(configuration.getValue(), configuration.getOperator());
    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldName) {
        // Null skips matching entirely and yields null, not "".
        return Optional.ofNullable(recordBuilder.getValue(fieldName))
                .map(originalValue -> matchesValue(recordBuilder, fieldName, originalValue) ? "" : originalValue)
                .orElse(null);
    }

    private boolean matchesValue(RecordBuilder recordBuilder, String fieldName, String originalValue) {
        // The boolean test applies only to BOOLEAN-typed fields: with booleanChoice TRUE, "True"
        // matches through equalsIgnoreCase and is cleared whatever the pattern matcher would say.
        return (recordBuilder.hasDataTypes(fieldName, DataType.BOOLEAN)
                && StringUtils.equalsIgnoreCase(configuration.getBooleanChoice().name(), originalValue))
                        || matchingValueHelper.matches(originalValue);
    }
}
