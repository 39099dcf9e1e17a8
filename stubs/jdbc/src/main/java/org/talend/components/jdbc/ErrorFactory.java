// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc;

import java.sql.SQLException;

public final class ErrorFactory {

    private ErrorFactory() {
    }

    /** An unchecked error carrying the SQL state and vendor code of a SQL failure in its message. */
    public static IllegalStateException toIllegalStateException(final Throwable e) {
        if (e instanceof SQLException) {
            final SQLException sql = (SQLException) e;
            return new IllegalStateException(sql.getMessage() + " [SQLState=" + sql.getSQLState() + ", code=" + sql.getErrorCode() + "]", e);
        }
        return new IllegalStateException(e.getMessage(), e);
    }
}
