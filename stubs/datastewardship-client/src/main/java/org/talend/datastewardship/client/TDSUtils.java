// Stand-in for the maker's data stewardship client library: helpers to write task queries.
package org.talend.datastewardship.client;

import java.util.List;
import java.util.stream.Collectors;

public final class TDSUtils {

    private TDSUtils() {
    }

    /** The list of a query's "in" test: ('a','b'), quotes inside a value doubled. */
    public static String buildInTQL(final List<String> values) {
        return values.stream().map(TDSUtils::quote).collect(Collectors.joining(",", "(", ")"));
    }

    /** A text value of a query: 'it''s'. */
    public static String quote(final String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
