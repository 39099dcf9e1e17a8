// Stand-in for the maker's Snowflake runtime base: keeps the settings, opens the JDBC connection (shared through
// the runtime container per component), reads a table's schema from the JDBC metadata.
package org.talend.components.snowflake.runtime;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.components.api.component.runtime.SourceOrSink;
import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.api.properties.ComponentProperties;
import org.talend.components.snowflake.SnowflakeConnectionProperties;
import org.talend.components.snowflake.runtime.utils.SchemaResolver;
import org.talend.components.snowflake.tsnowflakeoutput.TSnowflakeOutputProperties;
import org.talend.daikon.avro.AvroUtils;
import org.talend.daikon.properties.ValidationResult;

public class SnowflakeSourceOrSink implements SourceOrSink, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String CONNECTION_KEY = "connection";

    protected ComponentProperties properties;

    @Override
    public ValidationResult initialize(final RuntimeContainer container, final ComponentProperties properties) {
        this.properties = properties;
        return ValidationResult.OK;
    }

    @Override
    public ValidationResult validate(final RuntimeContainer container) {
        try {
            createConnection(container);
        } catch (Exception e) {
            return exceptionToValidationResult(e);
        }
        return ValidationResult.OK;
    }

    public SnowflakeConnectionProperties getConnectionProperties() {
        if (properties instanceof SnowflakeConnectionProperties) {
            return (SnowflakeConnectionProperties) properties;
        }
        return ((TSnowflakeOutputProperties) properties).getConnectionProperties();
    }

    public Connection createConnection(final RuntimeContainer container) throws IOException {
        Object shared = container == null ? null : container.getComponentData(container.getCurrentComponentId(), CONNECTION_KEY);
        try {
            if (shared instanceof Connection && !((Connection) shared).isClosed()) {
                return (Connection) shared;
            }
            SnowflakeConnectionProperties connectionProperties = getConnectionProperties();
            Connection connection = DriverManager.getConnection(connectionProperties.getConnectionUrl(),
                    connectionProperties.userId.getValue(), connectionProperties.password.getValue());
            connection.setAutoCommit(!Boolean.FALSE.equals(connectionProperties.autoCommit.getValue()));
            if (container != null) {
                container.setComponentData(container.getCurrentComponentId(), CONNECTION_KEY, connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void closeConnection(final RuntimeContainer container, final Connection connection) throws SQLException {
        if (connection != null && !connection.isClosed()) {
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            connection.close();
        }
        if (container != null) {
            container.setComponentData(container.getCurrentComponentId(), CONNECTION_KEY, null);
        }
    }

    protected ValidationResult exceptionToValidationResult(final Exception e) {
        return new ValidationResult(ValidationResult.Result.ERROR, e.getMessage());
    }

    /** The design schema of the table when it names its fields, else the one the resolver gives. */
    public Schema getRuntimeSchema(final SchemaResolver resolver) throws IOException {
        Schema design = properties instanceof TSnowflakeOutputProperties
                ? ((TSnowflakeOutputProperties) properties).table.main.schema.getValue()
                : null;
        if (design != null && !AvroUtils.isIncludeAllFields(design) && !design.getFields().isEmpty()) {
            return design;
        }
        return resolver.getSchema();
    }

    /** The table's columns as an Avro record of nullable fields. */
    public Schema getSchema(final RuntimeContainer container, final Connection connection, final String table)
            throws IOException {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record(table).fields();
            try (ResultSet columns = metaData.getColumns(null, getConnectionProperties().getSchemaPermanent(), table, null)) {
                while (columns.next()) {
                    Schema type = avroType(columns.getInt("DATA_TYPE"), columns.getInt("DECIMAL_DIGITS"));
                    fields = fields.name(columns.getString("COLUMN_NAME")).type(Schema.createUnion(Schema.create(Schema.Type.NULL), type))
                            .withDefault(null);
                }
            }
            return fields.endRecord();
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Schema avroType(final int sqlType, final int scale) {
        switch (sqlType) {
        case Types.BOOLEAN:
        case Types.BIT:
            return Schema.create(Schema.Type.BOOLEAN);
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            return Schema.create(Schema.Type.INT);
        case Types.BIGINT:
            return Schema.create(Schema.Type.LONG);
        case Types.NUMERIC:
        case Types.DECIMAL:
            return Schema.create(scale > 0 ? Schema.Type.DOUBLE : Schema.Type.LONG);
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return Schema.create(Schema.Type.DOUBLE);
        case Types.DATE:
            return LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return LogicalTypes.timestampMillis().addToSchema(Schema.create(Schema.Type.LONG));
        default:
            return Schema.create(Schema.Type.STRING);
        }
    }
}
