/*
 * Runs a list of Cypher statements once, on the driver side, inside one transaction, without
 * reading any results. init picks the driver (the injected connection first, otherwise one built
 * from the configuration) and opens a session. run executes every non-null, non-empty query in
 * list order and then commits. release closes the session, and closes the driver only when it was
 * built here.
 */
package org.talend.components.neo4j.row;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.neo4j.driver.Transaction;
import org.talend.components.neo4j.service.I18n;
import org.talend.components.neo4j.service.Neo4jService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "neo4j-row")
@DriverRunner(name = "Row")
@Documentation("Executes a Cypher statement against a Neo4j database without returning records.")
public class Neo4jDriverRunner implements Serializable {

    private static final long serialVersionUID = 3188416464131588875L;
    private final I18n i18n;
    private final Neo4jRowConfiguration configuration;
    private final Neo4jService service;
    private transient Driver driver;
    private transient Session session;

    /**
     * Optional connection. If not passed then connection specified in configuration used.
     */
    @Connection
    private transient Driver conn;

    public Neo4jDriverRunner(@Option("configuration") final Neo4jRowConfiguration configuration, final Neo4jService service,
                             final I18n i18n) {
        this.configuration = configuration;
        this.service = service;
        this.i18n = i18n;
    }

    @PostConstruct
    public void init() {
        try {
            driver = getConnection();
            // The session is bound to the configured database name only when the configuration
            // says to set one.
            session = service.getSession(driver, configuration.isSetDatabaseName(), configuration.getDatabaseName());
        } catch (Exception e) {
            throw new ComponentException(i18n.couldNotInitSource(e.getMessage()), e);
        }
    }

    @RunAtDriver
    public void run() {
        // try-with-resources closes the transaction; if a query fails before commit, closing the
        // uncommitted transaction rolls back every statement run so far.
        try (final Transaction transaction = session.beginTransaction()) {
            configuration.getQueries()
                    .stream()
                    .map(Neo4jQueryTableRow::getQuery)
                    .filter(Objects::nonNull)
                    .filter(s -> !s.isEmpty())
                    .forEach(transaction::run);
            transaction.commit();
        } catch (RuntimeException e) {
            // Only runtime exceptions are wrapped, with the driver message passed to the localized
            // text.
            throw new ComponentException(i18n.couldNotRunQuery(e.getMessage()), e);
        }
    }

    private Driver getConnection() {
        if (conn != null) {
            return conn;
        }
        return service.getDriver(configuration.getConnection());
    }

    @PreDestroy
    public void release() {
        if (session != null) {
            session.close();
        }
        // An injected connection is left open for its owner; only a driver created in
        // getConnection is closed.
        if (conn == null && driver != null) {
            driver.close();
        }
    }
}
