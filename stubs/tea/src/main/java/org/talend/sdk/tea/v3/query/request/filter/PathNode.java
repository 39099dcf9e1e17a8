// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.request.filter;

import lombok.Value;

@Value
public class PathNode implements LeafNode {

    String fieldName;

    @Override
    public <T> T accept(final FilterVisitor<T> visitor) {
        return visitor.visitPathNode(this);
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.PATH;
    }
}
