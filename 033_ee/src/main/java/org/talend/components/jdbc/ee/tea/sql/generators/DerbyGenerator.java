/*
 * Adapts the default generator to Derby, which pages with OFFSET/FETCH instead of LIMIT/OFFSET,
 * and which needs "as" before a subquery alias. The escaping, filters and ordering from the
 * default generator are kept.
 */
package org.talend.components.jdbc.ee.tea.sql.generators;

import java.util.Collections;

import org.talend.components.jdbc.ee.tea.sql.source.SubQuery;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;

public class DerbyGenerator extends DefaultGenerator implements SqlStatementGenerator {

    @Override
    StatementFragment generateLimitAndOffset(final ReadEntitySetRequest request) {
        // The offset must precede the fetch clause here, the reverse of the default order. For
        // example, skip 10 and limit 5 give "offset ? rows fetch next ? rows only" with [10, 5].
        return generateOffset(request).combineWith(generateLimit(request));
    }

    @Override
    StatementFragment generateLimit(final ReadEntitySetRequest request) {
        if (request.getLimit() == null) {
            return StatementFragment.empty();
        }
        return StatementFragment.of("fetch next ? rows only", Collections.singletonList(request.getLimit()));
    }

    @Override
    StatementFragment generateOffset(final ReadEntitySetRequest request) {
        if (request.getSkip() == null) {
            return StatementFragment.empty();
        }
        return StatementFragment.of("offset ? rows", Collections.singletonList(request.getSkip()));
    }

    @Override
    StatementFragment formatSubQuery(final SubQuery subQuery) {
        // Renders as (subquery text) as "alias".
        return StatementFragment.of(String.format("%s as %s", subQuery.getSqlString(), escapeSource(subQuery)));
    }
}
