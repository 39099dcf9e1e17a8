/*
 * Closes a JDBC result set or connection and logs any SQLException instead of throwing it. This
 * lets cleanup paths run without replacing the error they are handling.
 */
package org.talend.components.jdbc.ee.tea;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Please only use this class for static methods with no external state.
 */
public class JdbcUtils {
    private static final Logger log = LoggerFactory.getLogger(JdbcUtils.class);

    /*
     * Resource closing
     */

    public static void closeResultSetQuietlyIfNecessary(final ResultSet resultSet) {
        try {
            resultSet.close();
        } catch (SQLException e) {
            // Only SQLException is swallowed; any other exception from close still propagates.
            log.error("SQL error while closing a resultSet", e);
        }
    }

    public static void closeConnectionQuietlyIfNecessary(final Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            log.error("SQL error while closing a connection", e);
        }
    }
}
