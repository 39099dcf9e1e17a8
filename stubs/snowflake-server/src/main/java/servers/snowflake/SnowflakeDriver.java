// Stand-in for the Snowflake service, seen through JDBC: jdbc:snowflake://<account>.snowflakecomputing.com/?db=D&schema=S
// opens a connection to an in-JVM H2 database of that account (schemas made on demand). Extra URL parameters:
// stageDir (folder of the internal stages, default <tmp>/snowflake-stage/<account>), s3Endpoint and azureEndpoint
// (base URLs that COPY INTO reads s3:// and azure:// locations from), h2File (an H2 file database that keeps the tables
// from one start to the next, e.g. /tmp/snowflake/acct; default in memory). Nothing is sent over the network to Snowflake.
// The driver of snowflake-jdbc, if present, is deregistered on the first connect so that this one answers.
package servers.snowflake;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class SnowflakeDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new SnowflakeDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        for (Driver driver : Collections.list(DriverManager.getDrivers())) {
            if ("net.snowflake.client.jdbc.SnowflakeDriver".equals(driver.getClass().getName())) {
                DriverManager.deregisterDriver(driver);
            }
        }
        String rest = url.substring("jdbc:snowflake://".length());
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String account = host.split("\\.")[0];
        Map<String, String> params = new LinkedHashMap<>();
        int query = rest.indexOf('?');
        if (query >= 0) {
            for (String pair : rest.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        Connection h2 = DriverManager.getConnection((params.containsKey("h2File") ? "jdbc:h2:file:" + params.get("h2File")
                : "jdbc:h2:mem:snowflake_" + account) + ";DB_CLOSE_DELAY=-1", "sa", "");
        String schema = params.get("schema");
        if (schema != null && !schema.isEmpty()) {
            try (Statement statement = h2.createStatement()) {
                statement.execute("create schema if not exists \"" + schema.replace("\"", "\"\"") + "\"");
                statement.execute("set schema \"" + schema.replace("\"", "\"\"") + "\"");
            }
        }
        Path stageDir = Path.of(params.getOrDefault("stageDir",
                Path.of(System.getProperty("java.io.tmpdir"), "snowflake-stage", account).toString()));
        return new Session(h2, account, stageDir, params.get("s3Endpoint"), params.get("azureEndpoint")).proxy();
    }

    @Override
    public boolean acceptsURL(final String url) {
        return url != null && url.startsWith("jdbc:snowflake://");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 3;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("servers.snowflake");
    }
}
