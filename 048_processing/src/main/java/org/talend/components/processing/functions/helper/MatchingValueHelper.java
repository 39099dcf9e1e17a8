/*
 * Decides whether a cell matches a configured value under an operator mode. The value and the mode
 * are fixed at construction, and a regular expression is compiled there once, so matches can be
 * called for each cell.
 */
package org.talend.components.processing.functions.helper;

import com.google.re2j.Pattern;

import org.talend.components.processing.functions.configuration.PatternOperatorMode;

/**
 * Tells whether a cell matches a configured value under a {@link PatternOperatorMode}; a regular
 * expression matches when it is found in the cell.
 */
public class MatchingValueHelper {

    private final String value;

    private final PatternOperatorMode mode;

    private final Pattern pattern;

    public MatchingValueHelper(final String value, final PatternOperatorMode mode) {
        // A null value acts as the empty string: EQUALS then matches only empty cells, and
        // CONTAINS matches every non-null cell.
        this.value = value == null ? "" : value;
        this.mode = mode;
        // DOTALL lets the dot match line breaks in multi-line cells.
        this.pattern = mode == PatternOperatorMode.REGEX ? Pattern.compile(this.value, Pattern.DOTALL) : null;
    }

    public boolean matches(final String cell) {
        if (cell == null) {
            // A null cell matches in no mode.
            return false;
        }
        switch (mode) {
        case EQUALS:
            return cell.equals(value);
        case CONTAINS:
            return cell.contains(value);
        case STARTS_WITH:
            return cell.startsWith(value);
        case ENDS_WITH:
            return cell.endsWith(value);
        case REGEX:
            return pattern.matcher(cell).find();
        default:
            throw new IllegalStateException("Unexpected operator " + mode);
        }
    }
}
