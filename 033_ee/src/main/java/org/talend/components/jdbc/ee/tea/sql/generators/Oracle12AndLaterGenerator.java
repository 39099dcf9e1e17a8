/*
 * Adapts the default generator to Oracle from major version 12, which SqlType selects for versions
 * of 12 and above. Pages are written as OFFSET ... ROWS FETCH NEXT ... ROWS ONLY, with the offset
 * first. Select and order-by columns are qualified with the quoted source alias. Filters and the
 * primary key condition still use bare quoted names.
 */
package org.talend.components.jdbc.ee.tea.sql.generators;

import java.util.Collections;

import org.talend.components.jdbc.ee.tea.sql.source.SqlSource;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;

public class Oracle12AndLaterGenerator extends DefaultGenerator implements SqlStatementGenerator {

    @Override
    StatementFragment generateLimitAndOffset(final ReadEntitySetRequest request) {
        // The offset must come before the fetch clause. For example, skip 10 and limit 5 bind [10,
        // 5].
        return generateOffset(request).combineWith(generateLimit(request));
    }

    @Override
    StatementFragment generateLimit(final ReadEntitySetRequest request) {
        if (request.getLimit() == null) {
            return StatementFragment.empty();
        }
        return StatementFragment.of("FETCH NEXT ? ROWS ONLY", Collections.singletonList(request.getLimit()));
    }

    @Override
    StatementFragment generateOffset(final ReadEntitySetRequest request) {
        if (request.getSkip() == null) {
            return StatementFragment.empty();
        }
        return StatementFragment.of("OFFSET ? ROWS", Collections.singletonList(request.getSkip()));
    }

    @Override
    String formatFieldName(final String fieldName, final SqlSource source) {
        return escapeSource(source) + "." + escapeField(fieldName);
    }
}
