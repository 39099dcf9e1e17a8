// Stand-in for the maker's Snowflake writer base. open: connections, schema, loader, listener, loader start;
// write: the table action once (first row), then the row's values (in schema order) go to the loader; close:
// loader finish, connections closed, counts as the result. Rejects are the listener's error records.
package org.talend.components.snowflake.runtime;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.snowflake.client.loader.Loader;
import net.snowflake.client.loader.LoaderProperty;
import net.snowflake.client.loader.Operation;

import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.generic.IndexedRecord;
import org.talend.components.api.component.runtime.Result;
import org.talend.components.api.component.runtime.WriterWithFeedback;
import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.common.config.jdbc.DBMappingUtils;
import org.talend.components.common.config.jdbc.Dbms;
import org.talend.components.snowflake.runtime.tableaction.SnowflakeTableActionConfig;
import org.talend.components.snowflake.runtime.tableaction.SnowflakeTableActionManager;
import org.talend.components.snowflake.tsnowflakeoutput.TSnowflakeOutputProperties;
import org.talend.daikon.avro.AvroUtils;

public abstract class SnowflakeWriter implements WriterWithFeedback<Result, IndexedRecord, IndexedRecord> {

    /** Field property that marks a key column (for update, upsert and delete). */
    public static final String KEY_PROPERTY = "isKey";

    protected final SnowflakeSink sink;

    protected final RuntimeContainer container;

    protected final TSnowflakeOutputProperties sprops;

    protected Schema mainSchema;

    protected Object[] row;

    protected Loader loader;

    protected Connection processingConnection;

    protected SnowflakeVector snowflakeVector;

    protected SnowflakeResultListener listener;

    private final SnowflakeWriteOperation writeOperation;

    private String uId;

    private boolean tableActionDone;

    public SnowflakeWriter(final SnowflakeWriteOperation writeOperation, final RuntimeContainer container) {
        this.writeOperation = writeOperation;
        this.sink = writeOperation.getSink();
        this.container = container;
        this.sprops = sink.getSnowflakeOutputProperties();
        this.snowflakeVector = sprops == null ? null : new SnowflakeVector(sprops);
    }

    @Override
    public void open(final String uId) throws IOException {
        this.uId = uId;
        createConnections();
        mainSchema = getSchema();
        loader = getLoader();
        listener = getResultListener();
        loader.setListener(listener);
        loader.start();
    }

    @Override
    public void write(final Object datum) throws IOException {
        if (datum == null) {
            return;
        }
        IndexedRecord input = getInputRecord(datum);
        if (!tableActionDone) {
            tableActionManagement(datum, snowflakeVector);
            tableActionDone = true;
        }
        populateRowData(input, mainSchema.getFields(), mainSchema.getFields());
    }

    @Override
    public Result close() throws IOException {
        try {
            loader.finish();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            try {
                closeConnections();
            } catch (SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        int rejected = listener.errors.size();
        return new Result(uId, listener.getSubmittedRowCount(), listener.counter.get(), rejected);
    }

    protected IndexedRecord getInputRecord(final Object datum) {
        return (IndexedRecord) datum;
    }

    /** Fills row with the values of the input fields (matched by name) and submits it to the loader. */
    protected void populateRowData(final IndexedRecord input, final List<Field> inputFields, final List<Field> remoteFields) {
        if (row == null || row.length != remoteFields.size()) {
            row = new Object[remoteFields.size()];
        }
        for (int i = 0; i < remoteFields.size(); i++) {
            Field inputField = input.getSchema().getField(inputFields.get(i).name());
            Object value = inputField == null ? null : input.get(inputField.pos());
            row[i] = toLoaderValue(inputField == null ? null : inputField.schema(), value);
        }
        loader.submitRow(row);
    }

    private Object toLoaderValue(final Schema schema, final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof CharSequence) {
            String text = value.toString();
            return text.isEmpty() ? getEmptyStringValue() : text;
        }
        LogicalType logicalType = schema == null ? null : nonNull(schema).getLogicalType();
        if (logicalType instanceof LogicalTypes.Date && value instanceof Number) {
            return new java.sql.Date(((Number) value).longValue() * 86_400_000L);
        }
        if (logicalType instanceof LogicalTypes.TimestampMillis && value instanceof Number) {
            return new java.sql.Timestamp(((Number) value).longValue());
        }
        if (logicalType instanceof LogicalTypes.TimeMillis && value instanceof Number) {
            return new java.sql.Time(((Number) value).longValue());
        }
        return value;
    }

    private static Schema nonNull(final Schema schema) {
        if (schema.getType() == Schema.Type.UNION) {
            for (Schema type : schema.getTypes()) {
                if (type.getType() != Schema.Type.NULL) {
                    return type;
                }
            }
        }
        return schema;
    }

    /** The value an empty string is loaded as: NULL when the output settings convert empty strings. */
    protected String getEmptyStringValue() {
        return sprops != null && Boolean.FALSE.equals(sprops.convertEmptyStringsToNull.getValue()) ? "" : null;
    }

    protected void tableActionManagement(final Object datum, final SnowflakeVector snowflakeVector) throws IOException {
        execTableAction(datum, snowflakeVector, false);
    }

    /** Runs the table action on the target table; with createVectorTempTable, also makes the vector temp table. */
    protected void execTableAction(final Object datum, final SnowflakeVector snowflakeVector,
            final boolean createVectorTempTable) throws IOException {
        String[] names = { sprops.getConnectionProperties().db.getValue(),
                sprops.getConnectionProperties().schemaName.getValue(), sprops.getTableName() };
        SnowflakeTableActionConfig config = new SnowflakeTableActionConfig(sprops.convertColumnsAndTableToUppercase.getValue());
        Map<String, String> dbTypes = new HashMap<>();
        if (Boolean.TRUE.equals(sprops.usePersonalDBType.getValue())) {
            List<String> columns = sprops.dbtypeTable.column.getValue();
            List<String> types = sprops.dbtypeTable.dbtype.getValue();
            for (int i = 0; columns != null && i < columns.size(); i++) {
                dbTypes.put(columns.get(i), types.get(i));
            }
        }
        Dbms dbms = Boolean.TRUE.equals(sprops.useDBMappingFile.getValue()) ? DBMappingUtils.getMapping(container, "Snowflake") : null;
        try {
            SnowflakeTableActionManager.exec(processingConnection, sprops.tableAction.getValue(), names, mainSchema, config,
                    dbTypes, dbms, snowflakeVector);
            if (createVectorTempTable && snowflakeVector != null && !snowflakeVector.getVectorProperties().isEmpty()) {
                SnowflakeTableActionManager.execTempTable(processingConnection, names, mainSchema, config, dbTypes, dbms,
                        snowflakeVector);
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    protected void createConnections() throws IOException {
        // Only the processing connection is opened here. The library's writer also opens a
        // separate upload connection for its loader.
        processingConnection = sink.createConnection(container);
    }

    protected void closeConnections() throws SQLException {
        sink.closeConnection(container, processingConnection);
    }

    /** The plain output's streaming loader is no part of this stand-in: every bulk writer gives its own. */
    protected Loader getLoader() {
        throw new UnsupportedOperationException("No loader for " + getClass().getName());
    }

    protected SnowflakeResultListener getResultListener() {
        return new SnowflakeResultListener(sprops);
    }

    /** The schema rows are written with: the table's design schema, or the table's columns when it has none. */
    protected Schema getSchema() {
        try {
            return sink.getRuntimeSchema(() -> sink.getSchema(container, processingConnection, sprops.getTableName()));
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public Map<LoaderProperty, Object> getLoaderProps() {
        return getLoaderProps(sprops, mainSchema);
    }

    /** Table, schema, database, columns, keys and operation of a load, from the output settings and a schema. */
    public static Map<LoaderProperty, Object> getLoaderProps(final TSnowflakeOutputProperties props, final Schema schema) {
        boolean upper = Boolean.TRUE.equals(props.convertColumnsAndTableToUppercase.getValue());
        Map<LoaderProperty, Object> loaderProps = new HashMap<>();
        loaderProps.put(LoaderProperty.tableName, upper ? props.getTableName().toUpperCase() : props.getTableName());
        loaderProps.put(LoaderProperty.schemaName, props.getConnectionProperties().schemaName.getValue());
        loaderProps.put(LoaderProperty.databaseName, props.getConnectionProperties().db.getValue());
        List<String> columns = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        if (schema != null && !AvroUtils.isIncludeAllFields(schema)) {
            for (Field field : schema.getFields()) {
                String column = upper ? field.name().toUpperCase() : field.name();
                columns.add(column);
                if ("true".equals(field.getProp(KEY_PROPERTY))) {
                    keys.add(column);
                }
            }
        }
        loaderProps.put(LoaderProperty.columns, columns);
        loaderProps.put(LoaderProperty.keys, keys);
        Operation operation;
        switch (props.outputAction.getValue()) {
        case UPDATE:
            operation = Operation.MODIFY;
            break;
        case UPSERT:
            operation = Operation.UPSERT;
            break;
        case DELETE:
            operation = Operation.DELETE;
            break;
        default:
            operation = Operation.INSERT;
        }
        loaderProps.put(LoaderProperty.operation, operation);
        return loaderProps;
    }

    @Override
    public Iterable<IndexedRecord> getSuccessfulWrites() {
        return List.of();
    }

    @Override
    public Iterable<IndexedRecord> getRejectedWrites() {
        return listener == null ? List.of() : listener.errors;
    }

    @Override
    public SnowflakeWriteOperation getWriteOperation() {
        return writeOperation;
    }
}
