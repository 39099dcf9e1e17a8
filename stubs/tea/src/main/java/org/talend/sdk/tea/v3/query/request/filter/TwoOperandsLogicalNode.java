// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.request.filter;

import lombok.Value;

@Value
public class TwoOperandsLogicalNode implements TeaFilter {

    TwoOperandsTeaLogicalType type;

    TeaFilter left;

    TeaFilter right;

    @Override
    public <T> T accept(final FilterVisitor<T> visitor) {
        return visitor.visitLogicalTwoOperandsNode(this, left.accept(visitor), right.accept(visitor));
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.LOGICAL_TWO_OPERANDS;
    }
}
