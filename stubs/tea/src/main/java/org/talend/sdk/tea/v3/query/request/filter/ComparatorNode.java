// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.request.filter;

import lombok.Value;

@Value
public class ComparatorNode implements TeaFilter {

    TeaComparatorType type;

    LeafNode left;

    LeafNode right;

    @Override
    public <T> T accept(final FilterVisitor<T> visitor) {
        return visitor.visitComparatorNode(this, left.accept(visitor), right.accept(visitor));
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.COMPARATOR;
    }
}
