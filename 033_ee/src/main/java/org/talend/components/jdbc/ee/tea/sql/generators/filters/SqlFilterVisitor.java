/*
 * Translates a filter tree into a SQL condition fragment by folding it bottom-up, and hands all
 * dialect-specific rendering to a SqlFilterConverter. Leaf nodes become SqlField accumulators that
 * hold the raw leaf. A comparator node converts its two leaves through the converter and yields a
 * SqlCondition, and logical nodes combine their operands' condition fragments into a new
 * SqlCondition. The root must therefore be a comparator or logical node, since only a SqlCondition
 * can supply the final fragment.
 */
package org.talend.components.jdbc.ee.tea.sql.generators.filters;

import org.talend.components.jdbc.ee.tea.sql.generators.StatementFragment;
import org.talend.sdk.tea.v3.query.request.filter.ComparatorNode;
import org.talend.sdk.tea.v3.query.request.filter.FilterVisitor;
import org.talend.sdk.tea.v3.query.request.filter.LeafNode;
import org.talend.sdk.tea.v3.query.request.filter.OneOperandLogicalNode;
import org.talend.sdk.tea.v3.query.request.filter.OneOperandTeaLogicalType;
import org.talend.sdk.tea.v3.query.request.filter.PathNode;
import org.talend.sdk.tea.v3.query.request.filter.TeaComparatorType;
import org.talend.sdk.tea.v3.query.request.filter.TeaFilter;
import org.talend.sdk.tea.v3.query.request.filter.TwoOperandsLogicalNode;
import org.talend.sdk.tea.v3.query.request.filter.TwoOperandsTeaLogicalType;
import org.talend.sdk.tea.v3.query.request.filter.ValueNode;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SqlFilterVisitor implements FilterVisitor<Accumulator> {

    /**
     * The visitor's only state; a new visitor is created for each call of teaFilterToSqlFilter.
     */
    SqlFilterConverter sqlFilterConverter;

    public static StatementFragment teaFilterToSqlFilter(final TeaFilter teaFilter,
            final SqlFilterConverter sqlFilterConverter) {
        // A null filter gives EMPTY, so a caller that combines it into a statement adds no text
        // and no parameters.
        return teaFilter == null ? StatementFragment.empty()
                : ((Accumulator) teaFilter.accept(new SqlFilterVisitor(sqlFilterConverter))).asStatementFragment();
    }

    @Override
    public Accumulator visitLogicalOneOperandNode(final OneOperandLogicalNode node, final Accumulator seed) {
        OneOperandTeaLogicalType type = node.getType();
        // The single operand arrives already folded; if it is a bare leaf, asStatementFragment
        // throws.
        StatementFragment leftCondition = seed.asStatementFragment();
        return SqlCondition.builder()
                .setStatementFragment(sqlFilterConverter.getLogicalOneOperandOperationFragment(type, leftCondition))
                .build();
    }

    @Override
    public Accumulator visitLogicalTwoOperandsNode(final TwoOperandsLogicalNode node, final Accumulator left,
            final Accumulator right) {
        TwoOperandsTeaLogicalType type = node.getType();
        StatementFragment leftCondition = left.asStatementFragment();
        StatementFragment rightCondition = right.asStatementFragment();
        return SqlCondition.builder()
                .setStatementFragment(
                        sqlFilterConverter.getLogicalTwoOperandsOperationFragment(type, leftCondition, rightCondition))
                .build();
    }

    @Override
    public Accumulator visitComparatorNode(final ComparatorNode node, final Accumulator left, final Accumulator right) {
        // Both operands must be leaves, and a nested condition on either side makes asField throw.
        // Example: when a path is compared with a value, the path becomes the converter's path
        // fragment and the value becomes its value fragment, and both go to
        // getCompareOperationFragment with the node's type.
        return visitFieldComparatorNode(node.getType(), left.asField(), right.asField());
    }

    private Accumulator visitFieldComparatorNode(final TeaComparatorType type, final LeafNode left,
            final LeafNode right) {
        StatementFragment leftStatement = convertField(left);
        StatementFragment rightStatement = convertField(right);
        return SqlCondition.builder()
                .setStatementFragment(sqlFilterConverter.getCompareOperationFragment(type, leftStatement, rightStatement))
                .build();
    }

    private StatementFragment convertField(final LeafNode field) {
        if (field instanceof ValueNode) {
            ValueNode fieldValue = (ValueNode) field;
            return sqlFilterConverter.generateValueFragment(fieldValue);
        }
        if (field instanceof PathNode) {
            PathNode pathNode = (PathNode) field;
            return sqlFilterConverter.generatePathFragment(pathNode);
        }
        // Leaves other than ValueNode and PathNode are rejected here.
        throw new UnsupportedOperationException("Can't process Field of type " + field.getClass().getCanonicalName());
    }

    @Override
    public Accumulator visitPathNode(final PathNode pathNode) {
        // Rendering is deferred, so the leaf is only wrapped here; convertField renders it once
        // its comparator is reached.
        return SqlField.builder().setLeafNode(pathNode).build();
    }

    @Override
    public Accumulator visitValueNode(final ValueNode valueNode) {
        return SqlField.builder().setLeafNode(valueNode).build();
    }

}
