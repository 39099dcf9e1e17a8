// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.request.filter;

/** Visits a filter tree bottom-up: each node gets the results of its operands. */
public interface FilterVisitor<T> {

    T visitLogicalOneOperandNode(OneOperandLogicalNode node, T operand);

    T visitLogicalTwoOperandsNode(TwoOperandsLogicalNode node, T left, T right);

    T visitComparatorNode(ComparatorNode node, T left, T right);

    T visitPathNode(PathNode node);

    T visitValueNode(ValueNode node);
}
