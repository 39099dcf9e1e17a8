/*
 * Gives a writer one session, opened in the constructor, and at most one transaction at a time.
 * openTransaction begins the transaction, run executes the query with a parameter map, commitData
 * commits and releases it, and close ends any open transaction and then the session. run and
 * commitData need openTransaction first.
 */
package org.talend.components.neo4j.output.writer;

import java.util.Map;
import java.util.Set;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.neo4j.driver.Transaction;
import org.talend.components.neo4j.output.Neo4jOutputConfiguration;
import org.talend.components.neo4j.service.I18n;
import org.talend.components.neo4j.service.Neo4jService;
import org.talend.sdk.component.api.exception.ComponentException;

/**
 * The session and group transaction both writers share. A query parameter that the data lacks is sent as null.
 */
abstract class Neo4jAbstractDataWriter implements Neo4jDataWriter {

    protected final I18n i18n;

    protected final String query;

    private final Set<String> parameterNames;

    private final Session session;

    private Transaction transaction;

    Neo4jAbstractDataWriter(final Neo4jService service, final I18n i18n, final Neo4jOutputConfiguration configuration,
            final Set<String> parameterNames, final Driver driver) {
        this.i18n = i18n;
        this.query = configuration.getDataset().getQuery();
        this.parameterNames = parameterNames;
        this.session = service.getSession(driver, configuration.isSetDatabaseName(), configuration.getDatabaseName());
    }

    @Override
    public void openTransaction() {
        transaction = session.beginTransaction();
    }

    protected void run(final Map<String, Object> parameters) {
        // The caller's map is filled in place; values already present, null ones included, are
        // kept.
        parameterNames.forEach(name -> parameters.putIfAbsent(name, null));
        try {
            // consume drains the result, so a server error surfaces here and gets wrapped.
            transaction.run(query, parameters).consume();
        } catch (final RuntimeException e) {
            throw new ComponentException(i18n.couldNotRunQuery(e.getMessage()), e);
        }
    }

    @Override
    public void commitData() {
        try {
            transaction.commit();
        } catch (final RuntimeException e) {
            throw new ComponentException(i18n.couldNotRunQuery(e.getMessage()), e);
        } finally {
            // Closing and clearing in finally happens even when commit fails, so close won't close
            // the transaction twice.
            transaction.close();
            transaction = null;
        }
    }

    @Override
    public void close() {
        // A transaction that never reached commitData is closed here without being committed.
        if (transaction != null) {
            transaction.close();
        }
        session.close();
    }
}
