// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.output.platforms;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.talend.components.jdbc.configuration.JdbcConfiguration;
import org.talend.components.jdbc.datastore.JdbcConnection;
import org.talend.sdk.component.api.service.Service;

/** Dialect and driver of a connection, by its database type. */
@Service
public class PlatformService implements Serializable {

    private static final List<JdbcConfiguration.Driver> DRIVERS = List.of(
            driver("H2", "org.h2.Driver", "com.h2database:h2:2.2.224"),
            driver("Derby", "org.apache.derby.jdbc.EmbeddedDriver", "org.apache.derby:derby:10.14.2.0"),
            driver("PostgreSQL", "org.postgresql.Driver", "org.postgresql:postgresql:42.7.4"),
            driver("MariaDB", "org.mariadb.jdbc.Driver", "org.mariadb.jdbc:mariadb-java-client:3.4.1"),
            driver("MySQL", "com.mysql.cj.jdbc.Driver", "com.mysql:mysql-connector-j:8.4.0"),
            driver("Snowflake", "net.snowflake.client.jdbc.SnowflakeDriver", "net.snowflake:snowflake-jdbc:3.19.0"),
            driver("Oracle", "oracle.jdbc.OracleDriver", "com.oracle.database.jdbc:ojdbc11:23.5.0.24.07"),
            driver("MsSQL", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "com.microsoft.sqlserver:mssql-jdbc:12.8.1.jre11"),
            // drivers given by the URL: the class path's java.sql.Driver that accepts it
            driver("Redshift", "", null), driver("SQLDWH", "", null));

    private static JdbcConfiguration.Driver driver(final String id, final String className, final String path) {
        return new JdbcConfiguration.Driver(id, className, path == null ? List.of() : List.of(path), List.of());
    }

    public Platform getPlatform(final JdbcConnection connection) {
        final String type = connection.getDbType() == null ? "" : connection.getDbType().toLowerCase(Locale.ROOT);
        switch (type) {
        case "mysql":
        case "mariadb":
        case "aurora":
        case "singlestore":
            return new Platform(connection.getDbType(), "`", "`");
        case "sqldwh":
        case "mssql":
            return new Platform(connection.getDbType(), "[", "]") {

                @Override
                protected String booleanType() {
                    return "BIT";
                }

                @Override
                protected String bytesType() {
                    return "VARBINARY(MAX)";
                }
            };
        case "postgresql":
        case "redshift":
            return new Platform(connection.getDbType(), "\"", "\"") {

                @Override
                protected String bytesType() {
                    return "BYTEA";
                }
            };
        default:
            return new Platform(connection.getDbType(), "\"", "\"");
        }
    }

    public JdbcConfiguration.Driver getDriver(final JdbcConnection connection) {
        return DRIVERS.stream().filter(d -> d.getId().equalsIgnoreCase(connection.getDbType())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown database type " + connection.getDbType()));
    }
}
