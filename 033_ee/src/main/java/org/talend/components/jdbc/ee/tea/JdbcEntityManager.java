/*
 * Serves single-entity reads, counts and entity-set reads against a JDBC database for registered
 * entity definitions. Registration stores per-definition details (dataset plus a record-mapper
 * builder) in one map, and one pooled data source per datastore id in another, shared by every
 * definition with that id. Unregistering the last definition of a datastore closes and drops its
 * pool. Subclasses choose the SQL source for a definition and call the protected run methods,
 * which look up both maps, generate a statement, execute it with the configured fetch size and map
 * rows to records. Most failures come back as error responses, but looking up an unregistered
 * definition or datastore throws instead.
 */
package org.talend.components.jdbc.ee.tea;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.jdbc.dataset.BaseDataSet;
import org.talend.components.jdbc.datastore.JdbcConnection;
import org.talend.components.jdbc.ee.tea.jdbcSource.JdbcSourceTeaService;
import org.talend.components.jdbc.ee.tea.mappers.RecordMapper;
import org.talend.components.jdbc.ee.tea.sql.SqlStatement;
import org.talend.components.jdbc.ee.tea.sql.source.SqlSource;
import org.talend.sdk.tea.v3.EntityDefinition;
import org.talend.sdk.tea.v3.EntityManager;
import org.talend.sdk.tea.v3.TeaType;
import org.talend.sdk.tea.v3.features.CountEntitiesFeature;
import org.talend.sdk.tea.v3.features.FeatureSupport;
import org.talend.sdk.tea.v3.features.FilterFeature;
import org.talend.sdk.tea.v3.features.ReadEntityFeature;
import org.talend.sdk.tea.v3.features.ReadEntitySetFeature;
import org.talend.sdk.tea.v3.query.request.CountEntitiesRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntityRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;
import org.talend.sdk.tea.v3.query.request.filter.FilterNodeType;
import org.talend.sdk.tea.v3.query.request.filter.OneOperandTeaLogicalType;
import org.talend.sdk.tea.v3.query.request.filter.TeaComparatorType;
import org.talend.sdk.tea.v3.query.request.filter.TwoOperandsTeaLogicalType;
import org.talend.sdk.tea.v3.query.response.TeaRecord;
import org.talend.sdk.tea.v3.query.response.TeaRecordBuilder;
import org.talend.sdk.tea.v3.query.response.TeaResponse;
import org.talend.sdk.tea.v3.query.response.error.EntityApiError;
import org.talend.sdk.tea.v3.query.response.error.EntityNotUniqueError;
import org.talend.sdk.tea.v3.query.response.error.NotFoundError;
import org.talend.sdk.tea.v3.query.response.error.UnknownServerError;
import org.talend.sdk.tea.v3.query.response.error.server.EntityNotRegisteredServerError;
import org.talend.sdk.tea.v3.query.response.error.server.NoDataSourceConnectionServerError;
import org.talend.sdk.tea.v3.tracing.TracingService;

public abstract class JdbcEntityManager<D extends BaseDataSet> extends EntityManager<D, JdbcConnection> {
    private static final Logger log = LoggerFactory.getLogger(JdbcEntityManager.class);

    /**
     * Both messages are only used as the fallback text of an UnknownServerError, when the caught
     * exception is not already an EntityApiError.
     */
    private static final String SQL_EXECUTION_ERROR_MESSAGE = "SQL error while executing request";

    private static final String SQL_STATEMENT_ERROR_MESSAGE = "SQL statement creation failed";

    /*
     * FILTER
     */
    private static final FilterFeature FILTER_SUPPORT = FilterFeature.builder()
            .addSupportedFilterFragment(OneOperandTeaLogicalType.NOT)
            .addSupportedFilterFragment(TwoOperandsTeaLogicalType.OR)
            .addSupportedFilterFragment(TwoOperandsTeaLogicalType.AND)
            .addSupportedFilterFragment(TeaComparatorType.EQUALS)
            .addSupportedFilterFragment(TeaComparatorType.IS_NOT_EQUAL)
            .addSupportedFilterFragment(TeaComparatorType.IS_GREATER)
            .addSupportedFilterFragment(TeaComparatorType.IS_GREATER_OR_EQUAL)
            .addSupportedFilterFragment(TeaComparatorType.IS_LOWER)
            .addSupportedFilterFragment(TeaComparatorType.IS_LOWER_OR_EQUAL)
            .addSupportedFilterFragment(TeaComparatorType.CONTAINS)
            .addSupportedFilterFragment(TeaType.STRING)
            .addSupportedFilterFragment(TeaType.BOOLEAN)
            .addSupportedFilterFragment(TeaType.INTEGER)
            .addSupportedFilterFragment(TeaType.LONG)
            .addSupportedFilterFragment(TeaType.FLOAT)
            .addSupportedFilterFragment(TeaType.DOUBLE)
            .addSupportedFilterFragment(TeaType.DATETIME)
            .addSupportedFilterFragment(TeaType.UUID).build();

    /*
     * Global
     */
    private static final FeatureSupport FEATURE_SUPPORT = FeatureSupport.builder()
            .enableCountEntitiesFeature(CountEntitiesFeature.builder()
                    .setFilteringSupport(FILTER_SUPPORT)
                    .build()
            )
            .enableReadEntityFeature(ReadEntityFeature.builder()
                    .setFieldSelectionSupport()
                    .build()
            )
            .enableReadEntitySetFeature(ReadEntitySetFeature.builder()
                    .setSkipSupport()
                    .setLimitSupport()
                    .setOrderingSupport()
                    .setFieldSelectionSupport()
                    .setFilteringSupport(FILTER_SUPPORT)
                    .build()
            ).build();

    /**
     * Wraps the database call of single reads and counts under the name "db"; it is used without a
     * null check, so it must be set before those requests run. Entity-set execution does not go
     * through it.
     */
    protected TracingService tracingService;

    /**
     * Keyed by datastore id: an entry is created on the first registration for that id and removed
     * only when no registered definition still uses it.
     */
    protected final Map<UUID, DatabaseConnectionDetails> registeredConnectionDetails = new ConcurrentHashMap<>();

    /**
     * Keyed by the definition object itself, so lookups rely on EntityDefinition equality;
     * registering an equal definition again replaces its details.
     */
    protected final Map<EntityDefinition, EntityDefinitionDetails<D>> registeredEntityDefinitionDetails =
            new ConcurrentHashMap<>();

    /**
     * Supplies both the pooled data source factory and the JDBC fetch size used for every query.
     */
    protected abstract JdbcSourceTeaService getJdbcSourceTeaService();

    @Override
    public Class<JdbcConnection> getDatastoreClass() {
        return JdbcConnection.class;
    }

    /**
     * Returns this so calls can be chained; the subclass constructors call it to set tracing at
     * construction.
     */
    @Override
    public JdbcEntityManager<D> setTracingService(final TracingService tracingService) {
        this.tracingService = tracingService;
        return this;
    }

    /**
     * Indicates that this module supports the
     * <ul>
     * <li>Limit parameter of ReadEntitySetRequests</li>
     * <li>Skip parameter of ReadEntitySetRequests</li>
     * <li>Ordering parameter of ReadEntitySetRequests</li>
     * <li>Field Selection for ReadEntityRequests and ReadEntitySetRequests</li>
     * </ul>
     */
    @Override
    public FeatureSupport getFeatureSupport() {
        return FEATURE_SUPPORT;
    }

    /**
     * Because of computeIfAbsent, a later registration with an already known datastore id keeps
     * the existing pool and ignores its own jdbcConnection. The record mapper builder is stored
     * unbuilt, since each request builds a mapper for its own selected fields.
     */
    @Override
    public synchronized void registerEntityDefinition(final EntityDefinition entityDefinition,
            final Supplier<TeaRecordBuilder> recordBuilderSupplier,
            final D dataset,
            final JdbcConnection jdbcConnection) {
        // Create the connection pool if it does not exist
        registeredConnectionDetails.computeIfAbsent(entityDefinition.getDatastoreId(),
                (datastoreId) -> newDatabaseConnectionDetails(jdbcConnection));
        EntityDefinitionDetails<D> entityDetails = EntityDefinitionDetails.<D> builder()
                .setEntityDefinition(entityDefinition)
                .setRecordMapperBuilder(
                        RecordMapper.builder()
                                .setEntityDefinition(entityDefinition)
                                .setRecordBuilderSupplier(recordBuilderSupplier))
                .setDataset(dataset)
                .build();
        registeredEntityDefinitionDetails.put(entityDefinition, entityDetails);
    }

    /**
     * Unknown definitions are ignored. The definition is removed before the scan, so it does not
     * count itself as a remaining user of the pool. Example: A and B on datastore X; removing A
     * keeps X's pool, removing B then closes it.
     */
    @Override
    public void unregisterEntityDefinition(final EntityDefinition entityDefinition) {
        if (!registeredEntityDefinitionDetails.containsKey(entityDefinition)) {
            return;
        }
        UUID connectionId = entityDefinition.getDatastoreId();
        registeredEntityDefinitionDetails.remove(entityDefinition);
        boolean hasOtherEntityWithSameConnection = registeredEntityDefinitionDetails.values().stream()
                .map(EntityDefinitionDetails::getEntityDefinition)
                .map(EntityDefinition::getDatastoreId)
                .anyMatch(connectionId::equals);
        if (!hasOtherEntityWithSameConnection) {
            DatabaseConnectionDetails connectionDetails = registeredConnectionDetails.get(connectionId);
            // The pool is closed before its entry is dropped, so no open pool is left unreachable
            // in the map.
            connectionDetails.closeConnectionPool();
            registeredConnectionDetails.remove(connectionId);
        }
    }

    /**
     * Throws rather than returning an error response; the run methods call this outside their try
     * blocks, so the error reaches their caller.
     */
    protected DatabaseConnectionDetails getConnectionDetails(final EntityDefinition entityDefinition) {
        UUID connectionId = entityDefinition.getDatastoreId();
        if (!registeredConnectionDetails.containsKey(connectionId))
            throw NoDataSourceConnectionServerError.builder().build();
        return registeredConnectionDetails.get(connectionId);
    }

    protected EntityDefinitionDetails<D> getEntityDefinitionDetails(
            final EntityDefinition entityDefinition) {
        if (!registeredEntityDefinitionDetails.containsKey(entityDefinition))
            throw EntityNotRegisteredServerError.builder().build();
        return registeredEntityDefinitionDetails.get(entityDefinition);
    }

    /**
     * Passes an API error through unchanged as the response error.
     */
    protected <T> TeaResponse<T> toTeaErrorResponse(final EntityApiError e) {
        return TeaResponse.<T> errorBuilder()
                .setError(e)
                .build();
    }

    /**
     * Keeps an EntityApiError as it is; anything else becomes an UnknownServerError carrying the
     * given message and the original exception as parent. Example: a SQLException from statement
     * generation yields an UnknownServerError with SQL_STATEMENT_ERROR_MESSAGE.
     */
    protected <T> TeaResponse<T> toTeaErrorResponse(final Exception e, final String unknownErrorMessage) {
        return e instanceof EntityApiError ? toTeaErrorResponse((EntityApiError) e)
                : TeaResponse.<T> errorBuilder()
                        .setError(UnknownServerError.builder()
                                .setMessage(unknownErrorMessage)
                                .setParentError(e)
                                .build())
                        .build();
    }

    /**
     * Expects exactly one row: no row gives NotFoundError, a second row gives
     * EntityNotUniqueError. Uniqueness is checked with one extra next() after mapping the first
     * row, without reading the rest of the result.
     */
    protected TeaResponse<TeaRecord> runReadEntityRequest(final EntityDefinition entityDefinition,
            final ReadEntityRequest request,
            final SqlSource source) {
        EntityDefinitionDetails<D> entityDetails = getEntityDefinitionDetails(entityDefinition);
        DatabaseConnectionDetails connectionDetails = getConnectionDetails(entityDefinition);

        // COMPILE
        RecordMapper recordMapper = entityDetails.getRecordMapperBuilder().build(request.getSelectedFields());
        // Statement generation failures are turned into an error response before any connection is
        // taken from the pool.
        SqlStatement entitySelectStatement;
        try {
            entitySelectStatement =
                    connectionDetails.getSqlStatementGenerator().generateEntitySelectStatement(request, source);
        } catch (Exception e) {
            return toTeaErrorResponse(e, SQL_STATEMENT_ERROR_MESSAGE);
        }

        // RUN
        try (Connection connection = connectionDetails.getConnection();) {
            // SQLException is checked and cannot leave a Supplier, so wrapSQLException carries it
            // as a WrappedSqlException through tracingService.wrap; the catch below unwraps it.
            try (ResultSet resultSet = tracingService.wrap("db",
                    wrapSQLException(() -> executeSqlStatement(connection, entitySelectStatement)))) {
                // MAP
                if (resultSet == null)
                    return toTeaErrorResponse(NotFoundError.builder().build());
                try {
                    if (!resultSet.next())
                        return toTeaErrorResponse(NotFoundError.builder().build());
                    TeaRecord result = recordMapper.mapRecord(resultSet);
                    if (resultSet.next())
                        return TeaResponse.<TeaRecord> errorBuilder()
                                .setError(EntityNotUniqueError.builder().build())
                                .build();
                    return TeaResponse.<TeaRecord> successBuilder()
                            .setBody(result)
                            .build();
                } catch (SQLException e) {
                    // Covers SQLException thrown by next() or by the mapper while reading columns.
                    return toTeaErrorResponse(e, "SQL error while running find");
                } catch (Exception e) {
                    return toTeaErrorResponse(e, "Unknown error while mapping DB records");
                }
            }
        } catch (SQLException e) {
            return toTeaErrorResponse(e, SQL_EXECUTION_ERROR_MESSAGE);
        } catch (WrappedSqlException e) {
            // Unwrapping lets the error response carry the original SQLException as its parent
            // rather than the unchecked carrier.
            return toTeaErrorResponse(e.getSqlException(), SQL_EXECUTION_ERROR_MESSAGE);
        }
    }

    /**
     * Unchecked carrier that moves a SQLException across a Supplier boundary.
     */
    static class WrappedSqlException extends RuntimeException {

        @Getter
        private final SQLException sqlException;

        public WrappedSqlException(final SQLException sqlException) {
            this.sqlException = sqlException;
        }
    }

    /**
     * Adapts a supplier that throws SQLException into a plain Supplier by rethrowing it wrapped.
     */
    private <T> Supplier<T> wrapSQLException(final ThrowingSupplier<T, SQLException> supplier) {
        return () -> {
            try {
                return supplier.get();
            } catch (SQLException e) {
                throw new WrappedSqlException(e);
            }
        };
    }

    /**
     * Same shape as Supplier, but get may declare a checked exception E.
     */
    @FunctionalInterface
    public interface ThrowingSupplier<T, E extends Exception> {
        T get() throws E;
    }

    /**
     * Only the connection details are looked up here, since counting needs no record mapper. The
     * statement's first row, first column is read as a long and returned as the body.
     */
    protected TeaResponse<Long> runCountEntitiesRequest(final EntityDefinition entityDefinition,
            final CountEntitiesRequest request,
            final SqlSource source) {
        DatabaseConnectionDetails connectionDetails = getConnectionDetails(entityDefinition);
        SqlStatement countStatement;
        try {
            countStatement = connectionDetails.getSqlStatementGenerator().generateCountStatement(request, source);
        } catch (Exception e) {
            return toTeaErrorResponse(e, SQL_STATEMENT_ERROR_MESSAGE);
        }
        try (Connection connection = connectionDetails.getConnection();) {
            long count = tracingService.wrap("db", wrapSQLException(() -> {
                ResultSet resultSet = executeSqlStatement(connection, countStatement);
                // Relies on the count statement returning a single row; column index 1 is the
                // count.
                resultSet.next();
                return resultSet.getLong(1);
            }));
            return TeaResponse.<Long> successBuilder()
                    .setBody(count)
                    .build();
        } catch (SQLException e) {
            return toTeaErrorResponse(e, SQL_EXECUTION_ERROR_MESSAGE);
        } catch (WrappedSqlException e) {
            return toTeaErrorResponse(e.getSqlException(), SQL_EXECUTION_ERROR_MESSAGE);
        }
    }

    /**
     * Unlike the other run methods, the connection and result set outlive this call and belong to
     * the returned stream. They are released when the stream reaches the end, when advancing
     * fails, or when the stream is closed. A consumer that stops early without closing the stream
     * leaves the connection open. Execution here is not traced.
     */
    protected TeaResponse<Stream<TeaRecord>> runReadEntitySetRequest(
            final EntityDefinition entityDefinition,
            final ReadEntitySetRequest request,
            final SqlSource source) {
        EntityDefinitionDetails<D> entityDetails = getEntityDefinitionDetails(entityDefinition);
        DatabaseConnectionDetails connectionDetails = getConnectionDetails(entityDefinition);

        // COMPILE
        RecordMapper recordMapper = entityDetails.getRecordMapperBuilder().build(request.getSelectedFields());
        // The connection is opened before the statement is generated, so each later failure path
        // must close it explicitly.
        Connection connection;
        try {
            connection = connectionDetails.getConnection();
        } catch (SQLException e) {
            return toTeaErrorResponse(e, "SQL error while opening connection");
        }
        SqlStatement entitiesSelectStatement;
        try {
            entitiesSelectStatement =
                    connectionDetails.getSqlStatementGenerator().generateEntitiesSelectStatement(request, source);
        } catch (Exception e) {
            JdbcUtils.closeConnectionQuietlyIfNecessary(connection);
            return toTeaErrorResponse(e, SQL_STATEMENT_ERROR_MESSAGE);
        }
        ResultSet resultSet;
        try {
            resultSet = executeSqlStatement(connection, entitiesSelectStatement);
        } catch (SQLException e) {
            JdbcUtils.closeConnectionQuietlyIfNecessary(connection);
            return toTeaErrorResponse(e, SQL_EXECUTION_ERROR_MESSAGE);
        }
        // Long.MAX_VALUE as the size estimate marks the size as unknown; the stream is sequential
        // (false) and ORDERED keeps database row order.
        Stream<TeaRecord> recordStream =
                StreamSupport.stream(new Spliterators.AbstractSpliterator<TeaRecord>(Long.MAX_VALUE,
                        Spliterator.ORDERED) {
                    @Override
                    public boolean tryAdvance(final Consumer<? super TeaRecord> streamConsumer) {
                        try {
                            // Each advance pulls exactly one row, so rows are read lazily as the
                            // consumer pulls them.
                            if (resultSet.next()) {
                                // assert: positioned on a valid row
                                streamConsumer.accept(recordMapper.mapRecord(resultSet));
                                return true;
                            } else {
                                // Closing inline resources
                                resultSet.close();
                                connection.close();
                                return false;
                            }
                        } catch (Throwable throwable) {
                            // Any failure, including one thrown by the mapper or the consumer,
                            // releases both resources and then surfaces as an unchecked
                            // RuntimeException to the stream user.
                            JdbcUtils.closeResultSetQuietlyIfNecessary(resultSet);
                            JdbcUtils.closeConnectionQuietlyIfNecessary(connection);
                            throw new RuntimeException(throwable);
                        }
                    }
                }, false).onClose(() -> {
                    // Closing inline resources
                    JdbcUtils.closeResultSetQuietlyIfNecessary(resultSet);
                    // After a normal end both are already closed; closing again is harmless since
                    // JDBC close on a closed object has no effect.
                    JdbcUtils.closeConnectionQuietlyIfNecessary(connection);
                });
        return TeaResponse.<Stream<TeaRecord>> successBuilder()
                .setBody(recordStream)
                .build();
    }

    /**
     * Runs only inside computeIfAbsent, so at most one data source is created per registered
     * datastore id.
     */
    private DatabaseConnectionDetails newDatabaseConnectionDetails(final JdbcConnection jdbcConnection) {
        HikariDataSource dataSource =
                getJdbcSourceTeaService().createJdbcSource(jdbcConnection);
        return DatabaseConnectionDetails.builder()
                .setJdbcConnection(jdbcConnection)
                .setDataSource(dataSource)
                .build();
    }

    /**
     * The fetch size is applied only when positive; zero or a negative value leaves the driver's
     * default. Example: 500 asks the driver to fetch rows in batches of 500.
     */
    private ResultSet executeSqlStatement(final Connection connection, final SqlStatement sqlStatement)
            throws SQLException {
        PreparedStatement prepareStatement = sqlStatement.prepare(connection);
        int jdbcFetchSize = getJdbcSourceTeaService().getJdbcFetchSize();
        if (jdbcFetchSize > 0) {
            prepareStatement.setFetchSize(jdbcFetchSize);
        }
        return prepareStatement.executeQuery();
    }

}
