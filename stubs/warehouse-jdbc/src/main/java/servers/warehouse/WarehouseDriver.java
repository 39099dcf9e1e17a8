// Stand-in for a data warehouse's JDBC driver: an H2 database in this JVM (one per database name of the URL; in memory,
// or the H2 file database that the URL's h2File setting names, which keeps the tables from one start to the next) whose
// statements pass through, except those the warehouse runs itself (loads from cloud storage), which a subclass carries out.
package servers.warehouse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class WarehouseDriver implements Driver {

    /** URL prefix, e.g. "jdbc:redshift:". */
    protected abstract String prefix();

    /** H2 settings of the warehouse's SQL flavour. */
    protected abstract String h2Settings();

    /** Runs a statement the warehouse handles itself: its update count (0 for DDL), or null to pass it to H2. */
    protected abstract Integer intercept(Connection h2, String sql, Map<String, String> settings) throws SQLException;

    @Override
    public boolean acceptsURL(final String url) {
        return url != null && url.startsWith(prefix());
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // jdbc:xxx://host:port/database?k=v&k2=v2 (or ;k=v;k2=v2)
        final URI uri = URI.create(url.substring("jdbc:".length()).replace(';', '&').replaceFirst("^([^?&]*)&", "$1?"));
        final Map<String, String> settings = new HashMap<>();
        final String query = uri.getRawQuery();
        if (query != null) {
            for (final String pair : query.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    settings.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        settings.putIfAbsent("databaseName", uri.getPath() == null || uri.getPath().length() <= 1 ? "dev" : uri.getPath().substring(1));
        // The caller's Properties, user and password included, are ignored and H2 gets empty ones,
        // so any credentials connect.
        final Connection h2 = new org.h2.Driver().connect((settings.containsKey("h2File") ? "jdbc:h2:file:" + settings.get("h2File")
                : "jdbc:h2:mem:" + getClass().getSimpleName() + "-" + settings.get("databaseName"))
                + ";DB_CLOSE_DELAY=-1;" + h2Settings(), new Properties());
        init(h2);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
            final Object result = invoke(h2, method, args);
            // Only createStatement results are wrapped; prepareStatement and prepareCall go
            // straight to H2, so a load sent through them is never intercepted.
            return result instanceof Statement && method.getName().equals("createStatement")
                    ? statement((Statement) result, h2, settings)
                    : result;
        });
    }

    /** Prepares a new connection's database (system tables). */
    protected void init(final Connection h2) throws SQLException {
        // nothing by default
    }

    private Statement statement(final Statement statement, final Connection h2, final Map<String, String> settings) {
        final InvocationHandler handler = (proxy, method, args) -> {
            if (args != null && args.length == 1 && args[0] instanceof String
                    && (method.getName().equals("execute") || method.getName().equals("executeUpdate"))) {
                final Integer count = intercept(h2, ((String) args[0]).trim(), settings);
                if (count != null) {
                    return method.getName().equals("execute") ? (Object) Boolean.FALSE : (Object) count;
                }
            }
            return invoke(statement, method, args);
        };
        return (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class }, handler);
    }

    private static Object invoke(final Object target, final java.lang.reflect.Method method, final Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (final InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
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
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    static void register(final Driver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (final SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
