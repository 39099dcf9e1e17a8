/*
 * Replaces text in string cells that match a configured value, compared as a literal or as a
 * regular expression depending on the operator mode. compile builds the matching helper and, in
 * regex mode, the pattern that apply and replace later read, so it must run before apply. Null and
 * non-matching cells pass through unchanged, and a match is either replaced whole or only in its
 * matching parts.
 */
package org.talend.components.processing.functions.strings.replaceonvalue;

import com.google.re2j.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.configuration.PatternOperatorMode;
import org.talend.components.processing.functions.helper.MatchingValueHelper;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;

/**
 * Implementation of the {@link AbstractSimpleFunction} behavior to replace values of a cell.
 */
@Slf4j
public class ReplaceOnValue extends AbstractSimpleFunction<ReplaceOnValueConfiguration> {

    private static final long serialVersionUID = 6306101184612920607L;

    /**
     * Transient like the next two fields, so none of them is serialized, and all three are set
     * only in compile.
     */
    private transient MatchingValueHelper matchingValueHelper;

    private transient Pattern pattern;

    private transient boolean isRegex;

    public ReplaceOnValue(final ReplaceOnValueConfiguration configuration) {
        super(configuration, "_replace", DataType.STRING);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        matchingValueHelper = new MatchingValueHelper(configuration.getValue(), configuration.getOperatorMode());

        this.isRegex = configuration.getOperatorMode() == PatternOperatorMode.REGEX;
        if (this.isRegex) {
            // With overwrite off, the regex is the configured value itself; DOTALL lets . match
            // line breaks, so a multi-line cell is searched as one string.
            this.pattern = Boolean.TRUE.equals(configuration.getOverwrite())
                    ? Pattern.compile(".*" + configuration.getValue() + ".*", Pattern.DOTALL)
                    : Pattern.compile(configuration.getValue(), Pattern.DOTALL);
        }
    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldName) {
        String originalValue = recordBuilder.getValue(fieldName);
        if (originalValue == null) {
            return null;
        }

        return matchingValueHelper.matches(originalValue) ? replace(originalValue) : originalValue;
    }

    private String replace(String value) {
        // Overwrite discards the whole cell, e.g. "old value" becomes just the replacement text.
        if (Boolean.TRUE.equals(configuration.getOverwrite())) {
            return getReplaceWithValue();
        } else {
            if (isRegex) {
                try {
                    // Every match is replaced; if the call throws IndexOutOfBoundsException, a
                    // warning is logged and the cell is kept unchanged instead of the record
                    // failing.
                    return pattern.matcher(value).replaceAll(getReplaceWithValue());
                } catch (IndexOutOfBoundsException e) {
                    log.warn("Function ReplaceOnValue : Unexpected outOfBound with value {}", value);
                    return value;
                }
            } else {
                // Literal, non-regex replacement of every occurrence: value "a" with replacement
                // "x" turns "a-b-a" into "x-b-x".
                return value.replace(configuration.getValue(), getReplaceWithValue());
            }
        }
    }

    private String getReplaceWithValue() {
        // A missing replacement counts as empty, so the matched text is deleted.
        return configuration.getReplaceWithValue() != null ? configuration.getReplaceWithValue() : "";
    }

    @Override
    protected boolean acceptFieldOnDatasetScope(RecordBuilder recordBuilder, String fieldName) {
        // Every field is processed when the function runs over the whole dataset.
        return true;
    }
}
