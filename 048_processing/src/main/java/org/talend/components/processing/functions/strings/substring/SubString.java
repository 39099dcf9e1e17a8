/*
 * Extracts part of each string cell, counting positions in Unicode code points rather than chars.
 * apply measures the cell, takes a start from getStartIndex and an end from getEndIndex, clamps
 * both to the cell's length, and then maps them to char offsets. The end rule depends on the from
 * mode, because each from mode carries its own to-mode settings. Null cells stay null, and a range
 * whose start lies past its end yields an empty string.
 */
package org.talend.components.processing.functions.strings.substring;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.components.processing.functions.strings.substring.SubStringConfiguration.FromModeType;
import org.talend.components.processing.functions.strings.substring.SubStringConfiguration.ToModeType;

/**
 * Implementation of the {@link AbstractSimpleFunction} behavior for substring.
 */
@Slf4j
public class SubString extends AbstractSimpleFunction<SubStringConfiguration> {

    private static final long serialVersionUID = -5887143010030412848L;

    protected static final String SUFFIX = "_substring";

    public SubString(final SubStringConfiguration configuration) {
        super(configuration, configuration.getCreateNewField(), SUFFIX, DataType.STRING);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldName) {

        String originalValue = recordBuilder.getValue(fieldName);
        if (originalValue == null) {
            return null;
        }

        // A cell holding a single emoji has a char length of 2 but one code point, so the emoji
        // counts as one position.
        int realLength = originalValue.codePointCount(0, originalValue.length());
        int realFromIndex = getStartIndex(realLength);
        int realToIndex = getEndIndex(realLength);
        try {
            // For example, FROM_INDEX 5 with TO_INDEX 2 on "hello world" gives start 5 and end 2;
            // substring then throws, and the catch returns "".
            return originalValue.substring(originalValue.offsetByCodePoints(0, realFromIndex),
                    originalValue.offsetByCodePoints(0, realToIndex));
        } catch (IndexOutOfBoundsException e) {
            log.warn("Error get substring ({}, {}) of {}.", realFromIndex, realToIndex, originalValue, e);
            return "";
        }
    }

    private int getEndIndex(final int realLength) {
        FromModeType fromMode = configuration.getFromMode();
        switch (fromMode) {
        case FROM_N_BEFORE_END:
            return getValueFromNBeforeEnd(realLength);
        case FROM_BEGINNING:
            return getValueFromModeWithIndex(realLength, configuration.getToModeFromBeginning(),
                    configuration.getToIndexFromBeginning(), configuration.getToNBeforeEndFromBeginning());
        case FROM_INDEX:
            return getValueFromModeWithIndex(realLength, configuration.getToModeFromIndex(), configuration.getToIndexFromIndex(),
                    configuration.getToNBeforeEndFromIndex());
        // Any from mode not listed above is rejected as a configuration error.
        default:
            // unexpected value, throw an error
            throw new BadConfigurationException("Unexpected fromMode " + fromMode.name() + " of substring method");
        }
    }

    private int getValueFromNBeforeEnd(int realLength) {
        // Only TO_N_BEFORE_END moves the end; any other to mode ends at the cell's end. With
        // length 10, N 3 gives an end of 7 and N 12 gives 0.
        switch (configuration.getToModeFromNBeforeEnd()) {
        case TO_N_BEFORE_END:
            // negative N is treated as 0.
            int nbChars = Math.max(0, configuration.getToNBeforeEndFromNBeforeEnd());
            return Math.max(0, realLength - nbChars);
        default:
            return realLength;
        }
    }

    private int getValueFromModeWithIndex(int realLength, ToModeType toModeType, int toIndexValue, int toNBeforeEndValue) {
        switch (toModeType) {
        case TO_INDEX:
            // An index past the end is cut to the length, so 20 on a 10-point cell gives 10.
            return Math.min(toIndexValue, realLength);
        case TO_N_BEFORE_END:
            int nbChars = Math.max(0, toNBeforeEndValue);
            return Math.max(0, realLength - nbChars);
        default:
            return realLength;
        }
    }

    private int getStartIndex(int realLength) {
        switch (configuration.getFromMode()) {
        case FROM_N_BEFORE_END:
            // With length 10, N 4 starts at 6, and an N above the length starts at 0.
            return Math.max(0, realLength - configuration.getFromNBeforeEnd());
        case FROM_INDEX:
            // Negative indexes count as 0, and indexes past the end count as the length.
            int index = Math.max(0, configuration.getFromIndex());
            return Math.min(index, realLength);
        case FROM_BEGINNING:
        default:
            return 0;
        }
    }

}
