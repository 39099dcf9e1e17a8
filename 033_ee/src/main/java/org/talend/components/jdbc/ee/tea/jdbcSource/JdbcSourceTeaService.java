/*
 * Builds a pooled HikariCP data source for a JDBC connection whose driver classes come from jars
 * loaded at runtime, and reads the fetch size from the "jdbc-ee" configuration. The platform
 * service supplies the driver descriptor, URL builder and platform-specific properties, and the
 * resolver turns the driver jar paths into a class loader. That loader is set as the thread
 * context class loader while the pool is configured and again on every getConnection call, and the
 * caller's loader is restored afterwards. Pool size and fetch size are read from the configuration
 * supplier each time they are needed.
 */
package org.talend.components.jdbc.ee.tea.jdbcSource;

import static lombok.AccessLevel.PROTECTED;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.util.Collection;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;

import org.talend.components.jdbc.configuration.JdbcConfiguration;
import org.talend.components.jdbc.common.AuthenticationType;
import org.talend.components.jdbc.datastore.JdbcConnection;
import org.talend.components.jdbc.output.platforms.PlatformService;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.components.jdbc.service.PrivateKeyUtils;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.configuration.Configuration;
import org.talend.sdk.component.api.service.dependency.Resolver;

@NoArgsConstructor(access = PROTECTED)
@Service
public class JdbcSourceTeaService {

    /**
     * Compared with the connection's db type using case-sensitive equals, so only this exact
     * spelling turns on the MySQL cursor-fetch property.
     */
    private static final String MYSQL_DATABASE_NAME = "MySQL";

    /**
     * Matched exactly against the db type to choose the Snowflake authentication branch.
     */
    private static final String SNOWFLAKE_DATABASE_NAME = "Snowflake";

    @Service
    private I18nMessage i18n;

    @Service
    private Resolver resolver;

    @Service
    private PlatformService platformService;

    /**
     * Calls to get() are made at use time, so createJdbcSource and getJdbcFetchSize read the
     * current pool size and fetch size rather than values cached here.
     */
    @Configuration("jdbc-ee")
    private Supplier<JdbcSourceConfiguration> jdbcSourceConfiguration;

    /**
     * Fails before touching the thread's class loader if any driver jar did not resolve; any later
     * setup failure is rethrown as IllegalArgumentException naming the driver class.
     */
    public HikariDataSource createJdbcSource(final JdbcConnection jdbcConnection) {
        final Thread thread = Thread.currentThread();
        final ClassLoader previousClassLoader = thread.getContextClassLoader();

        final JdbcConfiguration.Driver driver = platformService.getDriver(jdbcConnection);
        final Resolver.ClassLoaderDescriptor classLoaderDescriptor = resolver.mapDescriptorToClassLoader(driver.getPaths());
        final ClassLoader classLoader = classLoaderDescriptor.asClassLoader();
        final Collection<String> resolvedDependencies = classLoaderDescriptor.resolvedDependencies();
        // Every declared driver path must appear among the resolved dependencies; a partially
        // resolved driver would load classes from an incomplete loader.
        final boolean allDependenciesResolved = resolvedDependencies.containsAll(driver.getPaths());
        if (!allDependenciesResolved) {
            // Only the unresolved paths are listed, one per line, in the localized error.
            final String missingJars = driver.getPaths().stream() //
                    .filter(path -> !resolvedDependencies.contains(path)) //
                    .collect(Collectors.joining("\n"));
            throw new IllegalStateException(this.i18n.errorDriverLoad(driver.getId(), missingJars));
        }

        try {
            // HikariDataSource is created under the driver's loader; the finally block puts the
            // caller's loader back even when configuration throws.
            thread.setContextClassLoader(classLoader);
            // The override repeats the loader swap for each connection request, because pool
            // connections are created after this method has returned and restored the old loader.
            final HikariDataSource dataSource = new HikariDataSource() {

                @Override
                public Connection getConnection() {
                    // connections must be created with the driver's class loader
                    final Thread thread = Thread.currentThread();
                    final ClassLoader previousClassLoader = thread.getContextClassLoader();
                    try {
                        thread.setContextClassLoader(classLoader);
                        return super.getConnection();
                    } catch (Exception e) {
                        // Any checked or unchecked failure from the pool surfaces to callers as
                        // IllegalArgumentException with the original as cause.
                        throw new IllegalArgumentException(e);
                    } finally {
                        thread.setContextClassLoader(previousClassLoader);
                    }
                }

            };
            final String jdbcUrl = this.platformService.getPlatform(jdbcConnection).buildUrl(jdbcConnection);

            // For Snowflake with a non-BASIC authentication type, KEY_PAIR adds the decoded
            // private key as the "privateKey" driver property; every other case sets user and
            // password here.
            if (SNOWFLAKE_DATABASE_NAME.equals(jdbcConnection.getDbType())
                    && AuthenticationType.BASIC != jdbcConnection.getAuthenticationType()) {

                if (AuthenticationType.KEY_PAIR == jdbcConnection.getAuthenticationType()) {
                    dataSource.setUsername(jdbcConnection.getUserId());
                    dataSource.addDataSourceProperty("privateKey",
                            PrivateKeyUtils.getPrivateKey(jdbcConnection.getPrivateKey(),
                                    jdbcConnection.getPrivateKeyPassword(), this.i18n));
                }
            } else {
                dataSource.setUsername(jdbcConnection.getUserId());
                dataSource.setPassword(jdbcConnection.getPassword());
            }

            dataSource.setUsername(jdbcConnection.getUserId());
            dataSource.setPassword(jdbcConnection.getPassword());

            // With MySQL and a non-zero fetch size, the driver is asked for cursor-based fetching;
            // a fetch size of 0 leaves this property off.
            if (MYSQL_DATABASE_NAME.equals(jdbcConnection.getDbType()) &&
                    jdbcSourceConfiguration.get().getTea().getFetchSize() != 0) {
                dataSource.addDataSourceProperty("useCursorFetch", String.valueOf(true));
            }

            dataSource.setDriverClassName(driver.getClassName());
            dataSource.setJdbcUrl(jdbcUrl);

            dataSource.setAutoCommit(false);
            dataSource.setMaximumPoolSize(jdbcSourceConfiguration.get().getTea().getMaxPoolSize());
            // Timeouts are stored in seconds and Hikari takes milliseconds, so 30 becomes 30_000.
            dataSource.setConnectionTimeout(jdbcConnection.getConnectionTimeOut() * 1_000L);
            dataSource.setValidationTimeout(jdbcConnection.getConnectionValidationTimeOut() * 1_000L);

            // Platform properties go in before the generic ones below, so a generic entry with the
            // same key replaces the platform value.
            this.platformService.getPlatform(jdbcConnection).addDataSourceProperties(dataSource);

            dataSource.addDataSourceProperty("cachePrepStmts", String.valueOf(true));
            dataSource.addDataSourceProperty("prepStmtCacheSize", String.valueOf(250));
            dataSource.addDataSourceProperty("prepStmtCacheSqlLimit", String.valueOf(2048));
            dataSource.addDataSourceProperty("useServerPrepStmts", String.valueOf(true));
            dataSource.addDataSourceProperty("rewriteBatchedStatements", String.valueOf(true));
            dataSource.addDataSourceProperty("allowLoadLocalInfile", "false");
            dataSource.addDataSourceProperty("allowLocalInfile", "false");

            // the last one to avoid being impacted by the above statements
            driver.getFixedParameters().forEach(entry -> dataSource.addDataSourceProperty(entry.getKey(), entry.getValue()));
            return dataSource;
        } catch (final Exception e) {
            throw new IllegalArgumentException("Failed to register DB driver " + driver.getClassName(), e);
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Reads the supplier on every call, so the value follows the current configuration.
     */
    public int getJdbcFetchSize() {
        return this.jdbcSourceConfiguration.get().getTea().getFetchSize();
    }

}
