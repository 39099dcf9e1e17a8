// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.output.statement.operations;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.talend.components.jdbc.configuration.OutputConfig;
import org.talend.components.jdbc.output.Reject;
import org.talend.components.jdbc.output.platforms.Platform;
import org.talend.components.jdbc.output.statement.QueryManager;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.SchemaProperty;

/**
 * Insert, update, delete or upsert (update, then insert when no row matched) of each record, one statement per record
 * with the record's values as parameters; the columns are the record's fields, the keys those of the configuration. A
 * record the database refuses becomes a Reject and the others still go in.
 */
public abstract class QueryManagerImpl implements QueryManager {

    protected final Platform platform;

    protected final I18nMessage i18n;

    protected final OutputConfig configuration;

    protected QueryManagerImpl(final Platform platform, final I18nMessage i18n, final OutputConfig configuration) {
        this.platform = platform;
        this.i18n = i18n;
        this.configuration = configuration;
    }

    public static QueryManager of(final Platform platform, final I18nMessage i18n, final OutputConfig configuration) {
        switch (configuration.getActionOnData()) {
        case INSERT:
            return new QueryManagerImpl(platform, i18n, configuration) {

                @Override
                protected int write(final Connection connection, final Record record, final List<Schema.Entry> entries)
                        throws SQLException {
                    return insert(connection, record, entries);
                }
            };
        case UPDATE:
            return new QueryManagerImpl(platform, i18n, configuration) {

                @Override
                protected int write(final Connection connection, final Record record, final List<Schema.Entry> entries)
                        throws SQLException {
                    return update(connection, record, entries);
                }
            };
        case DELETE:
            return new QueryManagerImpl(platform, i18n, configuration) {

                @Override
                protected int write(final Connection connection, final Record record, final List<Schema.Entry> entries)
                        throws SQLException {
                    final List<Schema.Entry> keys = keys(entries);
                    return run(connection, "DELETE FROM " + table() + " WHERE " + where(keys), record, keys);
                }
            };
        case UPSERT:
            return new QueryManagerImpl(platform, i18n, configuration) {

                @Override
                protected int write(final Connection connection, final Record record, final List<Schema.Entry> entries)
                        throws SQLException {
                    final int updated = update(connection, record, entries);
                    return updated > 0 ? updated : insert(connection, record, entries);
                }
            };
        default:
            throw new IllegalArgumentException("No statement for " + configuration.getActionOnData() + " on " + platform.name());
        }
    }

    /** Writes one record; returns the rows changed. */
    protected abstract int write(Connection connection, Record record, List<Schema.Entry> entries) throws SQLException;

    @Override
    public List<Reject> execute(final List<Record> records, final JdbcService.JdbcDatasource dataSource) throws SQLException {
        final List<Reject> rejects = new ArrayList<>();
        if (records.isEmpty()) {
            return rejects;
        }
        try (Connection connection = dataSource.getConnection()) {
            final boolean autoCommit = connection.getAutoCommit();
            for (final Record record : records) {
                final Savepoint savepoint = autoCommit ? null : connection.setSavepoint();
                try {
                    write(connection, record, record.getSchema().getEntries());
                } catch (final SQLException e) {
                    if (savepoint != null) {
                        connection.rollback(savepoint);
                    }
                    rejects.add(new Reject(e.getMessage(), record));
                }
            }
            if (!autoCommit) {
                connection.commit();
            }
        }
        return rejects;
    }

    protected String table() {
        return platform.identifier(configuration.getDataset().getTableName());
    }

    protected String column(final Schema.Entry entry) {
        return platform.identifier(Platform.columnName(entry, configuration.isUseOriginColumnName()));
    }

    protected List<Schema.Entry> keys(final List<Schema.Entry> entries) {
        final List<String> names = configuration.getKeys() == null ? List.of() : configuration.getKeys().getKeys();
        final List<Schema.Entry> keys = entries.stream()
                .filter(e -> names.contains(Platform.columnName(e, configuration.isUseOriginColumnName()))).collect(Collectors.toList());
        if (keys.isEmpty()) {
            throw new IllegalArgumentException(configuration.getActionOnData() + " needs key columns among the record's fields " + names);
        }
        return keys;
    }

    protected String where(final List<Schema.Entry> keys) {
        return keys.stream().map(k -> column(k) + " = ?").collect(Collectors.joining(" AND "));
    }

    protected int insert(final Connection connection, final Record record, final List<Schema.Entry> entries) throws SQLException {
        return run(connection, "INSERT INTO " + table() + " (" + entries.stream().map(this::column).collect(Collectors.joining(", "))
                + ") VALUES (" + entries.stream().map(e -> "?").collect(Collectors.joining(", ")) + ")", record, entries);
    }

    protected int update(final Connection connection, final Record record, final List<Schema.Entry> entries) throws SQLException {
        final List<Schema.Entry> keys = keys(entries);
        final List<Schema.Entry> values = entries.stream().filter(e -> !keys.contains(e)).collect(Collectors.toList());
        final List<Schema.Entry> parameters = new ArrayList<>(values);
        parameters.addAll(keys);
        return run(connection, "UPDATE " + table() + " SET " + values.stream().map(e -> column(e) + " = ?").collect(Collectors.joining(", "))
                + " WHERE " + where(keys), record, parameters);
    }

    protected int run(final Connection connection, final String sql, final Record record, final List<Schema.Entry> parameters)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.size(); i++) {
                bind(statement, i + 1, parameters.get(i), valueOf(record, parameters.get(i)).orElse(null));
            }
            return statement.executeUpdate();
        }
    }

    private static void bind(final PreparedStatement statement, final int index, final Schema.Entry entry, final Object value)
            throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.NULL);
        } else if (value instanceof ZonedDateTime) {
            final ZonedDateTime dateTime = (ZonedDateTime) value;
            if (SchemaProperty.LogicalType.DATE.key().equals(entry.getLogicalType())) {
                statement.setDate(index, java.sql.Date.valueOf(dateTime.toLocalDate()));
            } else if (SchemaProperty.LogicalType.TIME.key().equals(entry.getLogicalType())) {
                statement.setTime(index, java.sql.Time.valueOf(dateTime.toLocalTime()));
            } else {
                statement.setTimestamp(index, Timestamp.from(dateTime.toInstant()));
            }
        } else {
            statement.setObject(index, value);
        }
    }

    /** The value of a field as the Java type of its schema type; DATETIME gives a ZonedDateTime. */
    public static Optional<Object> valueOf(final Record record, final Schema.Entry entry) {
        final String name = entry.getName();
        switch (entry.getType()) {
        case STRING:
            return Optional.ofNullable(record.get(String.class, name));
        case INT:
            return Optional.ofNullable(record.get(Integer.class, name));
        case LONG:
            return Optional.ofNullable(record.get(Long.class, name));
        case FLOAT:
            return Optional.ofNullable(record.get(Float.class, name));
        case DOUBLE:
            return Optional.ofNullable(record.get(Double.class, name));
        case BOOLEAN:
            return Optional.ofNullable(record.get(Boolean.class, name));
        case BYTES:
            return Optional.ofNullable(record.get(byte[].class, name));
        case DECIMAL:
            return Optional.ofNullable(record.get(java.math.BigDecimal.class, name));
        case DATETIME:
            return Optional.ofNullable(record.getDateTime(name));
        default:
            return Optional.ofNullable(record.get(Object.class, name));
        }
    }
}
