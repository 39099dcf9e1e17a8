/*
 * Adapts the default generator to the MySQL family, which SqlType also uses for Aurora, MariaDB
 * and SingleStore. Identifiers are quoted with backticks, and a subquery gets an "as" alias. Null
 * placement in ordering is emulated with case expressions, an offset without a limit gets a
 * maximal limit, and CONTAINS uses CONCAT. Everything else, including filters and where clauses,
 * comes from the default generator.
 */
package org.talend.components.jdbc.ee.tea.sql.generators;

import java.util.Arrays;

import org.talend.components.jdbc.ee.tea.sql.source.SqlSource;
import org.talend.components.jdbc.ee.tea.sql.source.SubQuery;
import org.talend.sdk.tea.v3.query.request.OrderByItem;
import org.talend.sdk.tea.v3.query.request.OrderDirection;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;
import org.talend.sdk.tea.v3.query.request.filter.TeaComparatorType;

public class MySQLGenerator extends DefaultGenerator implements SqlStatementGenerator {

    @Override
    String getEscapeCharacter() {
        // A backtick is not a regex metacharacter, so the inherited escapeField doubles it
        // correctly: a`b becomes `a``b`.
        return "`";
    }

    @Override
    StatementFragment formatSubQuery(final SubQuery subQuery) {
        return StatementFragment.of(subQuery.getSqlString() + " as " + escapeSource(subQuery));
    }

    @Override
    StatementFragment generateLimitAndOffset(final ReadEntitySetRequest request) {
        // LIMIT must be present before OFFSET, so Long.MAX_VALUE stands in as "no limit". For
        // example, skip 5 binds [9223372036854775807, 5]. The other cases use the default "limit ?
        // offset ?".
        if (request.getSkip() != null && request.getLimit() == null) {
            return StatementFragment.of("limit ? offset ?", Arrays.asList(Long.MAX_VALUE, request.getSkip()));
        }
        return super.generateLimitAndOffset(request);
    }

    @Override
    StatementFragment generateOrderByItem(final OrderByItem orderByItem, final SqlSource source) {
        // Null placement matches the default generator: nulls first when ascending and last when
        // descending, done with a 0/1 flag sorted ahead of the field.
        String formattedFieldName = formatFieldName(orderByItem.getFieldName(), source);
        if (OrderDirection.ASCENDING.equals(orderByItem.getDirection())) {
            return StatementFragment
                    .of(String.format("case when %s is not null then 1 else 0 end, %s asc", formattedFieldName, formattedFieldName));
        } else if (OrderDirection.DESCENDING.equals(orderByItem.getDirection())) {
            return StatementFragment
                    .of(String.format("case when %s is not null then 0 else 1 end, %s desc", formattedFieldName, formattedFieldName));
        }
        throw new IllegalArgumentException(String.format("Unsupported orderBy direction %s", orderByItem.getDirection()));
    }

    @Override
    public StatementFragment getCompareOperationFragment(final TeaComparatorType comparatorType, final StatementFragment leftStatement, final StatementFragment rightStatement) {
        switch (comparatorType) {
        case CONTAINS:
            // In MySQL, || is logical OR by default rather than concatenation, so CONCAT builds
            // the '%value%' pattern.
            return leftStatement.combineWith(rightStatement, (leftString, rightString) -> String.format("%s LIKE CONCAT('%%', %s, '%%')", leftString, rightString));
        default:
            return super.getCompareOperationFragment(comparatorType, leftStatement, rightStatement);
        }
    }
}
