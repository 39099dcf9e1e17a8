// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.service;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.talend.components.jdbc.configuration.JdbcConfiguration;
import org.talend.components.jdbc.datastore.JdbcConnection;
import org.talend.components.jdbc.output.platforms.PlatformService;
import org.talend.sdk.component.api.service.Service;

import com.zaxxer.hikari.HikariDataSource;

/** Pooled connections to a JDBC database. */
@Service
public class JdbcService implements Serializable {

    @Service
    private PlatformService platformService;

    public PlatformService getPlatformService() {
        return platformService;
    }

    /** Connections without auto-commit. */
    public JdbcDatasource createDataSource(final JdbcConnection connection) {
        return createDataSource(connection, false, false);
    }

    public JdbcDatasource createDataSource(final JdbcConnection connection, final boolean autoCommit,
            final boolean rewriteBatchedStatements) {
        final JdbcConfiguration.Driver driver = platformService.getDriver(connection);
        final HikariDataSource dataSource = new HikariDataSource();
        if (driver.getClassName() != null && !driver.getClassName().isEmpty()) {
            dataSource.setDriverClassName(driver.getClassName());
        }
        dataSource.setJdbcUrl(platformService.getPlatform(connection).buildUrl(connection));
        dataSource.setUsername(connection.getUserId());
        dataSource.setPassword(connection.getPassword());
        dataSource.setAutoCommit(autoCommit);
        dataSource.setMaximumPoolSize(2);
        dataSource.setMinimumIdle(0);
        dataSource.setConnectionTimeout(connection.getConnectionTimeOut() * 1_000L);
        if (rewriteBatchedStatements && connection.getDbType() != null
                && connection.getDbType().toLowerCase(Locale.ROOT).matches("mysql|mariadb|aurora")) {
            dataSource.addDataSourceProperty("rewriteBatchedStatements", "true");
        }
        platformService.getPlatform(connection).addDataSourceProperties(dataSource);
        driver.getFixedParameters().forEach(p -> dataSource.addDataSourceProperty(p.getKey(), p.getValue()));
        return new JdbcDatasource(dataSource);
    }

    public static boolean checkTableExistence(final String tableName, final JdbcDatasource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            return checkTableExistence(tableName, connection);
        }
    }

    /** True when a table of that name (as given, upper or lower case; "schema.table" allowed) exists. */
    public static boolean checkTableExistence(final String tableName, final Connection connection) throws SQLException {
        final int dot = tableName.lastIndexOf('.');
        final String schema = dot < 0 ? null : tableName.substring(0, dot);
        final String table = dot < 0 ? tableName : tableName.substring(dot + 1);
        final DatabaseMetaData metaData = connection.getMetaData();
        for (final String name : new String[] { table, table.toUpperCase(Locale.ROOT), table.toLowerCase(Locale.ROOT) }) {
            try (ResultSet tables = metaData.getTables(connection.getCatalog(), schema, name, new String[] { "TABLE", "BASE TABLE" })) {
                if (tables.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A connection pool; closing it closes its connections. */
    public static class JdbcDatasource implements AutoCloseable {

        private final HikariDataSource dataSource;

        public JdbcDatasource(final HikariDataSource dataSource) {
            this.dataSource = dataSource;
        }

        public Connection getConnection() throws SQLException {
            return dataSource.getConnection();
        }

        @Override
        public void close() {
            dataSource.close();
        }
    }
}
