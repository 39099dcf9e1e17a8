/*
 * Holds a JDBC connection config and a Hikari connection pool, and lazily picks the SQL statement
 * generator for the database. The first call to getSqlStatementGenerator borrows a pooled
 * connection. It reads the database major version from that connection's metadata. It matches the
 * configured DB type to a SqlType, falling back to SqlType.DEFAULT when no match is found. The
 * generator is cached afterwards. The pool can be closed through this object, and every later
 * getConnection call depends on the pool still being open.
 */
package org.talend.components.jdbc.ee.tea;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import lombok.Builder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.jdbc.datastore.JdbcConnection;
import org.talend.components.jdbc.ee.tea.sql.SqlType;
import org.talend.components.jdbc.ee.tea.sql.generators.SqlStatementGenerator;

@Builder(setterPrefix = "set")
public class DatabaseConnectionDetails {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConnectionDetails.class);

    private final JdbcConnection jdbcConnection;

    private final HikariDataSource dataSource;

    // Lazily initialized from the connection metadata when not given to the builder
    private SqlStatementGenerator sqlStatementGenerator;

    /**
     * Extract SQL dialect from the JDBC connection. Selects appropriate {@link SqlStatementGenerator} basing on the SQL
     * dialect.
     * <p>
     *
     * @return {@link SqlStatementGenerator}
     */
    public SqlStatementGenerator getSqlStatementGenerator() {
        // The unsynchronized null check avoids taking a connection once the generator is cached;
        // initGenerator repeats the check under the lock.
        if (sqlStatementGenerator == null) {
            // The connection is used only for its metadata and goes back to the pool when the
            // block ends; an SQLException becomes an unchecked RuntimeException.
            try (Connection connection = dataSource.getConnection()) {
                initGenerator(connection);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        return sqlStatementGenerator;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    private synchronized void initGenerator(final Connection connection) throws SQLException {
        // A second check under the lock stops concurrent callers from replacing a generator that
        // another thread has already set.
        if (sqlStatementGenerator != null) {
            return;
        }

        final DatabaseMetaData connectionMetaData = connection.getMetaData();

        // The dialect comes from the configured DB type string, not from the driver's metadata;
        // only the version is read from the database.
        final SqlType sqlType = selectSqlDialect(jdbcConnection.getDbType());

        final int databaseMajorVersion = connectionMetaData.getDatabaseMajorVersion();

        // Find the SQL statement generator by SQL dialect and set it
        sqlStatementGenerator = sqlType.getGenerator(databaseMajorVersion);
    }

    /**
     * SqlType.from returns an Optional; an unknown or unmatched DB type logs a message and uses
     * SqlType.DEFAULT instead of failing.
     */
    private SqlType selectSqlDialect(final String dbType) {
        return SqlType
                .from(dbType)
                .orElseGet(
                        () -> {
                            log.info("No suitable SQL dialect found for DB type {}, falling back to default dialect", dbType);
                            return SqlType.DEFAULT;
                        });
    }

    /**
     * Close the connection pool.
     * Use cautiously.
     */
    public void closeConnectionPool() {
        // Closing the pool affects every holder of this object, and a later getConnection or the
        // first generator lookup would then fail.
        this.dataSource.close();
    }

    public boolean isConnectionPoolClose() {
        return dataSource.isClosed();
    }
}
