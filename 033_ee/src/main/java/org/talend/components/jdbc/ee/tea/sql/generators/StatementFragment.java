/*
 * Immutable piece of SQL text paired with the positional parameters its placeholders consume.
 * Generators build statements by chaining combineWith, which joins the texts with a separator and
 * appends the parameter lists in the same order, so each "?" stays matched to its value. EMPTY is
 * the neutral element of that chaining.
 */
package org.talend.components.jdbc.ee.tea.sql.generators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class StatementFragment {

    private static final String SPACE = " ";

    /**
     * A fragment equals this one only if its text is empty and its list is an empty list; of("")
     * stores null parameters and so is not equal, though its empty text is still skipped by
     * combineString.
     */
    public static final StatementFragment EMPTY = new StatementFragment("", Collections.emptyList());

    public static StatementFragment empty() {
        return EMPTY;
    }

    public static StatementFragment of(String fragment, List<Object> parameters) {
        return new StatementFragment(fragment, parameters);
    }

    public static StatementFragment of(String fragment) {
        // No parameter list is stored; combineParameters treats null like an empty list.
        return new StatementFragment(fragment, null);
    }

    public StatementFragment combineWith(StatementFragment statementFragment) {
        return combineWith(statementFragment, (string1, string2) -> combineString(string1, string2, SPACE));
    }

    public StatementFragment combineWith(StatementFragment statementFragment, String separator) {
        return combineWith(statementFragment, (string1, string2) -> combineString(string1, string2, separator));
    }

    public StatementFragment combineWith(StatementFragment statementFragment,
            BiFunction<String, String, String> statementCombiner) {
        // Combining with EMPTY on either side returns the other fragment itself, so no separator
        // is placed next to nothing.
        if (EMPTY.equals(statementFragment)) {
            return this;
        }
        if (EMPTY.equals(this)) {
            return statementFragment;
        }

        // Example: "rn > ?" with [10] joined to "rownum <= ?" with [5] by " AND " gives "rn > ?
        // AND rownum <= ?" with [10, 5].
        return of(statementCombiner.apply(string, statementFragment.string),
                combineParameters(parameters, statementFragment.parameters));
    }

    private static List<Object> combineParameters(final List<Object> parameters1, final List<Object> parameters2) {
        // When one side has no parameters, the other list is returned as is rather than copied; a
        // new list is built only when both sides have values.
        if (parameters1 == null || parameters1.isEmpty()) {
            return parameters2;
        }
        if (parameters2 == null || parameters2.isEmpty()) {
            return parameters1;
        }
        final ArrayList<Object> combinedParameters = new ArrayList<>(parameters1);
        combinedParameters.addAll(parameters2);
        return combinedParameters;
    }

    private static String combineString(final String string1, final String string2, String separator) {
        if (string1 == null || string1.isEmpty()) {
            return string2;
        }
        if (string2 == null || string2.isEmpty()) {
            return string1;
        }

        return string1 + separator + string2;
    }

    private final String string;

    private final List<Object> parameters;

}
