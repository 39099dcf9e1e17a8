// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.output.platforms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.jdbc.configuration.DistributionStrategy;
import org.talend.components.jdbc.configuration.Keys;
import org.talend.components.jdbc.configuration.RedshiftSortStrategy;
import org.talend.components.jdbc.datastore.JdbcConnection;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.SchemaProperty;

import com.zaxxer.hikari.HikariDataSource;

/** A database dialect: URL, identifier quoting and column types of a created table. */
public class Platform implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(Platform.class);

    private final String name;

    private final String openQuote;

    private final String closeQuote;

    public Platform(final String name, final String openQuote, final String closeQuote) {
        this.name = name;
        this.openQuote = openQuote;
        this.closeQuote = closeQuote;
    }

    public String name() {
        return name;
    }

    public String buildUrl(final JdbcConnection connection) {
        return connection.getJdbcUrl();
    }

    /** Data source properties of this dialect (none by default). */
    public void addDataSourceProperties(final HikariDataSource dataSource) {
        // no dialect property
    }

    /** The identifier quoted, closing quotes inside doubled. */
    public String identifier(final String name) {
        return openQuote + name.replace(closeQuote, closeQuote + closeQuote) + closeQuote;
    }

    /** Column name of an entry. */
    public static String columnName(final Schema.Entry entry, final boolean useOriginName) {
        return useOriginName && entry.getOriginalFieldName() != null ? entry.getOriginalFieldName() : entry.getName();
    }

    /**
     * Creates the table from the schema of the first record (keys as primary key) when it does not exist. Sort and
     * distribution settings are dialect table options; this stand-in's dialects have none and ignore them.
     */
    public void createTableIfNotExist(final Connection connection, final String table, final Keys keys,
            final RedshiftSortStrategy sortStrategy, final List<String> sortKeys, final DistributionStrategy distributionStrategy,
            final List<String> distributionKeys, final int varcharLength, final boolean useOriginName, final List<Record> records)
            throws SQLException {
        if (records.isEmpty() || JdbcService.checkTableExistence(table, connection)) {
            return;
        }
        final List<Schema.Entry> entries = records.get(0).getSchema().getEntries();
        final List<String> keyColumns = keys == null || keys.getKeys() == null ? List.of() : keys.getKeys();
        final StringBuilder sql = new StringBuilder("CREATE TABLE ").append(identifier(table)).append(" (");
        sql.append(entries.stream().map(e -> {
            final String column = columnName(e, useOriginName);
            return identifier(column) + " " + columnType(e, varcharLength) + (keyColumns.contains(column) ? " NOT NULL" : "");
        }).collect(Collectors.joining(", ")));
        if (!keyColumns.isEmpty()) {
            sql.append(", PRIMARY KEY (").append(keyColumns.stream().map(this::identifier).collect(Collectors.joining(", "))).append(')');
        }
        sql.append(')');
        log.debug("{}: {}", name, sql);
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql.toString());
        }
    }

    protected String columnType(final Schema.Entry entry, final int varcharLength) {
        switch (entry.getType()) {
        case STRING:
            return "VARCHAR(" + (varcharLength <= 0 ? 255 : varcharLength) + ")";
        case INT:
            return "INTEGER";
        case LONG:
            return "BIGINT";
        case FLOAT:
            return "REAL";
        case DOUBLE:
            return "DOUBLE PRECISION";
        case BOOLEAN:
            return booleanType();
        case DECIMAL:
            return "DECIMAL(38, 10)";
        case BYTES:
            return bytesType();
        case DATETIME:
            if (SchemaProperty.LogicalType.DATE.key().equals(entry.getLogicalType())) {
                return "DATE";
            }
            if (SchemaProperty.LogicalType.TIME.key().equals(entry.getLogicalType())) {
                return "TIME";
            }
            return "TIMESTAMP";
        default:
            throw new IllegalArgumentException("No column type for " + entry.getType() + " (" + entry.getName() + ")");
        }
    }

    protected String booleanType() {
        return "BOOLEAN";
    }

    protected String bytesType() {
        return "BLOB";
    }
}
