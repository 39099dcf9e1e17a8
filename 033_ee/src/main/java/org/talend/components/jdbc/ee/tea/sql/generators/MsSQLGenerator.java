/*
 * Adapts the default generator to SQL Server. Its ordering, pagination and CONTAINS differ, and
 * identifiers stay double-quoted. generateOrderBy and generateLimitAndOffset work as a pair:
 * OFFSET/FETCH needs an ORDER BY clause, so an ordering by primary key is added whenever a page is
 * requested without one. Nulls are placed as in the default generator by way of a case expression,
 * because NULLS FIRST/LAST are not accepted.
 */
package org.talend.components.jdbc.ee.tea.sql.generators;

import java.util.Arrays;
import java.util.Collections;

import org.talend.components.jdbc.ee.tea.sql.source.SqlSource;
import org.talend.sdk.tea.v3.Tea;
import org.talend.sdk.tea.v3.key.SingleEntityKey;
import org.talend.sdk.tea.v3.query.request.OrderByItem;
import org.talend.sdk.tea.v3.query.request.OrderDirection;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;
import org.talend.sdk.tea.v3.query.request.filter.TeaComparatorType;

public class MsSQLGenerator extends DefaultGenerator implements SqlStatementGenerator {

    @Override
    String getEscapeCharacter() {
        return "\"";
    }

    @Override
    StatementFragment generateOrderByItem(final OrderByItem orderByItem, final SqlSource source) {
        // Uses escapeField directly, so order-by names are never alias-qualified here.
        String formattedFieldName = escapeField(orderByItem.getFieldName());
        switch (orderByItem.getDirection()) {
        case ASCENDING:
            // When ascending, a null gets 0 and a non-null gets 1, so nulls sort first. When
            // descending, the flags flip, so nulls sort last, matching the default generator.
            return StatementFragment.of(String.format("case when %s is not null then 1 else 0 end, %s asc", formattedFieldName, formattedFieldName));
        case DESCENDING:
            return StatementFragment.of(String.format("case when %s is not null then 0 else 1 end, %s desc", formattedFieldName, formattedFieldName));
        default:
            throw new IllegalArgumentException(String.format("Unsupported orderBy direction %s", orderByItem.getDirection()));
        }
    }

    @Override
    StatementFragment generateLimitAndOffset(final ReadEntitySetRequest request) {
        // All four combinations of skip and limit are handled below, and each clause is chosen so
        // the skip and limit values appear in placeholder order.
        if (request.getLimit() == null && request.getSkip() == null) {
            return StatementFragment.empty();
        }

        if (request.getSkip() != null && request.getLimit() == null) {
            return StatementFragment.of("OFFSET ? ROWS", Collections.singletonList(request.getSkip()));
        }

        if (request.getLimit() != null && request.getSkip() == null) {
            // FETCH cannot stand without OFFSET, so a literal zero offset is written. For example,
            // limit 5 gives "OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY" with [5].
            return StatementFragment.of("OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY", Collections.singletonList(request.getLimit()));
        }

        // Skip comes before limit to match the placeholders. For example, skip 20 and limit 10
        // bind [20, 10].
        return StatementFragment.of("OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", Arrays.asList(request.getSkip(), request.getLimit()));
    }

    @Override
    StatementFragment generateOrderBy(final ReadEntitySetRequest request, final SqlSource source) {
        // With pagination but no requested order, the order falls back to the primary key
        // ascending. The key must be a SingleEntityKey, or the cast below fails.
        boolean askToPaginate = request.getLimit() != null || request.getSkip() != null;
        boolean askToOrder = request.getOrderBy() != null && !request.getOrderBy().getItems().isEmpty();

        if (askToPaginate && !askToOrder) { // add default ordering by primary key field when paginating
            SingleEntityKey primaryKey = (SingleEntityKey) source.getPrimaryKey();
            OrderByItem orderByPrimaryKeyItem = Tea.requests().orderByItem(primaryKey.getAttribute(), OrderDirection.ASCENDING);
            return StatementFragment.of("order by").combineWith(generateOrderByItem(orderByPrimaryKeyItem, source));
        }

        return super.generateOrderBy(request, source);
    }

    @Override
    public StatementFragment getCompareOperationFragment(final TeaComparatorType comparatorType, final StatementFragment leftStatement, final StatementFragment rightStatement) {
        switch (comparatorType) {
        case CONTAINS:
            // Builds the pattern with CONCAT instead of ||, for example "f" LIKE CONCAT('%', ?,
            // '%').
            return leftStatement.combineWith(rightStatement, (leftString, rightString) -> String.format("%s LIKE CONCAT('%%', %s, '%%')", leftString, rightString));
        default:
            return super.getCompareOperationFragment(comparatorType, leftStatement, rightStatement);
        }
    }
}
