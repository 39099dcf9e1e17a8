// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.configuration;

public enum RedshiftSortStrategy {
    COMPOUND,
    INTERLEAVED
}
