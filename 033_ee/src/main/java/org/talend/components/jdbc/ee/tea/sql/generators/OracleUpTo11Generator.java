/*
 * Builds Oracle select statements that page with rownum instead of an offset/fetch clause, and
 * reuses the parent generator for everything else. When a read request has a limit or a skip, the
 * plain select is wrapped twice. The middle query numbers its rows as rn, and the outer query
 * filters on rn for the skip and on its own rownum for the limit. The limit and offset methods
 * below are overridden to produce those two conditions, joined with AND.
 */
package org.talend.components.jdbc.ee.tea.sql.generators;

import java.util.Collections;

import org.talend.components.jdbc.ee.tea.sql.source.SqlSource;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;

public class OracleUpTo11Generator extends Oracle12AndLaterGenerator implements SqlStatementGenerator {

    @Override
    StatementFragment generateEntitiesSelectStatementFragment(final ReadEntitySetRequest request,
            final SqlSource source) {
        // With neither limit nor skip there is nothing to page, so the parent's unwrapped select
        // is used unchanged.
        if (request.getLimit() == null && request.getSkip() == null) {
            return super.generateEntitiesSelectStatementFragment(request, source);
        }

        // Order by stays in the innermost query so that rn is numbered after sorting, not over
        // unsorted rows.
        StatementFragment innermostSelect = StatementFragment.of("select")
                .combineWith(generateFieldsSelect(request.getSelectedFields(), source))
                .combineWith(StatementFragment.of("from")).combineWith(generateSource(source))
                .combineWith(generateWhereClause(request.getFilter())).combineWith(generateOrderBy(request, source));

        // paging is done with rownum on a wrapped query, as there is no offset/fetch clause before Oracle 12
        String innerSelectString = String.format("select a.*, rownum rn from (%s) a", innermostSelect.getString());
        String outerSelectString = String.format("select * from (%s)", innerSelectString);

        // Only the innermost parameters are carried over, since the wrappers add no placeholders;
        // the paging values follow them in placeholder order. Example: skip 10 and limit 5 give
        // "where rn > ? AND rownum <= ?" with 10 then 5 appended, which returns rows 11 to 15.
        return StatementFragment.of(outerSelectString, innermostSelect.getParameters())
                .combineWith(StatementFragment.of("where")).combineWith(generateLimitAndOffset(request));
    }

    @Override
    StatementFragment generateLimitAndOffset(final ReadEntitySetRequest request) {
        // Offset comes first so its parameter precedes the limit's; an empty side is dropped
        // together with the AND.
        return generateOffset(request).combineWith(generateLimit(request), " AND ");
    }

    @Override
    StatementFragment generateLimit(final ReadEntitySetRequest request) {
        if (request.getLimit() != null) {
            // This rownum belongs to the outer query and counts only rows that already passed rn >
            // ?, so it caps the page size.
            return StatementFragment.of("rownum <= ?", Collections.singletonList(request.getLimit()));
        }
        return StatementFragment.empty();
    }

    @Override
    StatementFragment generateOffset(final ReadEntitySetRequest request) {
        if (request.getSkip() != null) {
            return StatementFragment.of("rn > ?", Collections.singletonList(request.getSkip()));
        }
        return StatementFragment.empty();
    }
}
