// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.request.filter;

public enum TwoOperandsTeaLogicalType {
    AND, OR
}
