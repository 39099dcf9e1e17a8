// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.request.filter;

public enum TeaComparatorType {
    EQUALS, IS_NOT_EQUAL, IS_GREATER, IS_GREATER_OR_EQUAL, IS_LOWER, IS_LOWER_OR_EQUAL, CONTAINS
}
