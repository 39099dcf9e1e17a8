/*
 * Parses cell text into a BigDecimal with the daikon parser. Null, blank and unparsable text all
 * give an empty Optional, and isBigDecimal is the same test as a boolean.
 */
package org.talend.components.processing.functions.helper;

import java.math.BigDecimal;
import java.util.Optional;

import org.talend.daikon.number.BigDecimalParser;

/**
 * Reads numbers from cell values (any of the separator styles the parser knows).
 */
public final class NumericHelper {

    private NumericHelper() {
    }

    public static boolean isBigDecimal(final String value) {
        return extractNumber(value).isPresent();
    }

    public static Optional<BigDecimal> extractNumber(final String value) {
        if (value == null || value.trim().isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(BigDecimalParser.toBigDecimal(value));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
