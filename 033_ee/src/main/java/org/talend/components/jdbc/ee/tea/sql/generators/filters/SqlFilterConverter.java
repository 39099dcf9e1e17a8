/*
 * Dialect strategy that SqlFilterVisitor calls to render each kind of filter node as SQL. The
 * logical and comparison methods receive operands already rendered as fragments and combine them,
 * while the value and path methods render single leaves. The fragments returned carry their own
 * placeholder parameters, and the visitor passes them on unchanged.
 */
package org.talend.components.jdbc.ee.tea.sql.generators.filters;

import org.talend.components.jdbc.ee.tea.sql.generators.StatementFragment;
import org.talend.sdk.tea.v3.query.request.filter.OneOperandTeaLogicalType;
import org.talend.sdk.tea.v3.query.request.filter.PathNode;
import org.talend.sdk.tea.v3.query.request.filter.TeaComparatorType;
import org.talend.sdk.tea.v3.query.request.filter.TwoOperandsTeaLogicalType;
import org.talend.sdk.tea.v3.query.request.filter.ValueNode;

public interface SqlFilterConverter {

    StatementFragment getLogicalOneOperandOperationFragment(OneOperandTeaLogicalType type,
            StatementFragment operand);

    StatementFragment getLogicalTwoOperandsOperationFragment(TwoOperandsTeaLogicalType type,
            StatementFragment leftFragment, StatementFragment rightFragment);

    StatementFragment getCompareOperationFragment(TeaComparatorType type, StatementFragment leftFragment,
            StatementFragment rightFragment);

    StatementFragment generateValueFragment(ValueNode valueNode);

    StatementFragment generatePathFragment(PathNode pathNode);

}
