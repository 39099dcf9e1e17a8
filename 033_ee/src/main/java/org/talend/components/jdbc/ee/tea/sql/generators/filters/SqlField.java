/*
 * Accumulator for a path or value leaf, kept unconverted until its enclosing comparator renders
 * it. Asking it for a fragment throws, so a bare leaf used as a whole filter or as a logical
 * operand fails.
 */
package org.talend.components.jdbc.ee.tea.sql.generators.filters;

import org.talend.components.jdbc.ee.tea.sql.generators.StatementFragment;
import org.talend.sdk.tea.v3.query.request.filter.LeafNode;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(access = AccessLevel.PACKAGE, setterPrefix = "set")
final class SqlField implements Accumulator {

    LeafNode leafNode;

    @Override
    public StatementFragment asStatementFragment() {
        throw new UnsupportedOperationException("Can't get a condition on a leaf node.");
    }

    @Override
    public LeafNode asField() {
        return leafNode;
    }
}
