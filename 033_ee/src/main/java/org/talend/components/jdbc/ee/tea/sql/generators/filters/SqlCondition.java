/*
 * Accumulator for a node already rendered as SQL, produced by comparator and logical nodes. Asking
 * it for a field throws, so a condition placed where a comparator expects a leaf operand fails.
 */
package org.talend.components.jdbc.ee.tea.sql.generators.filters;

import org.talend.components.jdbc.ee.tea.sql.generators.StatementFragment;
import org.talend.sdk.tea.v3.query.request.filter.LeafNode;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(access = AccessLevel.PACKAGE, setterPrefix = "set")
final class SqlCondition implements Accumulator {

    StatementFragment statementFragment;

    @Override
    public StatementFragment asStatementFragment() {
        return statementFragment;
    }

    @Override
    public LeafNode asField() {
        throw new UnsupportedOperationException("Can't get a field on a condition node.");
    }
}
