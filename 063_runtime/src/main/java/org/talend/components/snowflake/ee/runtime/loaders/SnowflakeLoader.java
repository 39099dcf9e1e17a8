/*
 * Loads staged data into a Snowflake table through a temporary table. A loader is configured from
 * a LoaderProperty map and creates an empty temporary table with the target's columns. It then
 * runs a caller-supplied COPY command into that table, tallying parsed and loaded rows, and
 * applies one insert, merge or delete statement from the temporary table to the target. Row counts
 * and rejected rows go to a StorageResultListener, which must be set through setListener before
 * copyIntoTable or outputAction, because both call it without a null check. An optional
 * SnowflakeVector maps column names to a vector element type and dimension, which adds ::VECTOR
 * casts to the generated SQL and stops createTempTable from creating the table when it has any
 * entries.
 */
package org.talend.components.snowflake.ee.runtime.loaders;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.snowflake.client.jdbc.SnowflakeResultSet;
import net.snowflake.client.loader.LoadResultListener;
import net.snowflake.client.loader.LoaderProperty;
import net.snowflake.client.loader.Operation;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.snowflake.ee.runtime.StorageLoadingError;
import org.talend.components.snowflake.ee.runtime.StorageResultListener;
import org.talend.components.snowflake.ee.runtime.loaders.utils.LoaderFormatter;
import org.talend.components.snowflake.ee.runtime.loaders.utils.SnowflakeExceptionUtils;
import org.talend.components.snowflake.objects.TableObject;
import org.talend.components.snowflake.runtime.SnowflakeVector;
import org.talend.daikon.exception.TalendRuntimeException;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;

public class SnowflakeLoader {

    /**
     * The always-false filter copies the target's column names and types into the temporary table
     * but no rows; the arguments are the temporary table name, the quoted column list and the full
     * target name.
     */
    private static final String CREATE_TEMP_TABLE_COMMAND = "create temporary table %1$s as select %2$s from %3$s where false";

    private static final String INSERT_COMMAND = "insert into %1$s(%2$s) select %3$s from %4$s";

    /**
     * The aliases target and source must match the prefixes written by getKeysAsString,
     * getUpdateSet and getUpsertValues.
     */
    private static final String UPDATE_COMMAND = "merge into %1$s target using %2$s as source on %3$s when matched then update set %4$s";

    private static final String UPSERT_COMMAND = "merge into %1$s target using %2$s as source on %3$s when matched then update set %4$s "
            + "when not matched then insert(%5$s) values(%6$s)";

    private static final String DELETE_COMMAND = "delete from %1$s target using %2$s as source where %3$s";

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider()
            .getI18nMessages(SnowflakeLoader.class);

    private LoaderFormatter loaderFormatter = new LoaderFormatter();

    private final Logger LOGGER = LoggerFactory.getLogger(SnowflakeLoader.class);

    protected Connection connection;

    protected String tableName;

    protected String databaseName;

    protected String schemaName;

    protected List<String> columns;

    protected List<String> keys;

    protected org.talend.components.snowflake.objects.TableObject temporaryTable;

    /**
     * Both counters add up over every copyIntoTable call and are never reset; their difference is
     * reported as the error record count.
     */
    protected int copyIntoRowsParsed;

    protected int copyIntoRowsLoaded;

    protected Operation operation;

    protected StorageResultListener listener;
    
    private SnowflakeVector snowflakeVector;

    public SnowflakeVector getSnowflakeVector() {
		return snowflakeVector;
	}

	public SnowflakeLoader(Connection connection, Map<LoaderProperty, Object> props) {
        this(connection, props, null);
    }

    public SnowflakeLoader(Connection connection, Map<LoaderProperty, Object> props,
            TableObject temporaryTable) {
        this.connection = connection;
        this.temporaryTable = temporaryTable;
        // Each entry is passed to setProperty; keys that the switch does not handle are ignored.
        for (Map.Entry e : props.entrySet()) {
            setProperty((LoaderProperty) e.getKey(), e.getValue());
        }
    }
    
    public SnowflakeLoader(Connection connection, Map<LoaderProperty, Object> props,
            TableObject temporaryTable, SnowflakeVector snowflakeVector) {
        this.connection = connection;
        this.temporaryTable = temporaryTable;
        this.snowflakeVector = snowflakeVector;
        for (Map.Entry e : props.entrySet()) {
            setProperty((LoaderProperty) e.getKey(), e.getValue());
        }
    }

    /**
     * A value of the wrong type fails on its cast with ClassCastException, and the switch throws
     * NullPointerException if the property itself is null.
     */
    public void setProperty(LoaderProperty property, Object value) {
        switch (property) {
        case operation:
            operation = (Operation) value;
            break;
        case tableName:
            tableName = (String) value;
            break;
        case schemaName:
            schemaName = (String) value;
            break;
        case databaseName:
            databaseName = (String) value;
            break;
        case columns:
            columns = (List<String>) value;
            break;
        case keys:
            keys = (List<String>) value;
            break;
        }
    }

    public void createTempTable() {
    	// When the vector has any column entries, this method creates no temporary table and runs
    	// no SQL.
    	if(this.snowflakeVector == null || this.snowflakeVector.getVectorProperties().isEmpty()) {
	        try (Statement statement = connection.createStatement()) {
	            statement.execute(getCreateTempTableCommand());
	        } catch (SQLException e) {
	            abort(I18N_MESSAGES.getMessage("error.creatingTempTable"), e);
	        }
    	}
    }

    public String getTempTableName() {
        return temporaryTable.getFullName();
    }

    public void validateParameters() {
        // Every operation other than INSERT builds a join condition from the keys, so a null or
        // empty key list is rejected here rather than producing an empty ON or WHERE clause.
        if (!isInsertOperation() && (keys == null || keys.isEmpty())) {
            throw TalendRuntimeException
                    .createUnexpectedException(I18N_MESSAGES.getMessage("error.updateOperationKeys"));
        }
    }

    public boolean isInsertOperation() {
        return Operation.INSERT == operation;
    }

    public void copyIntoTable(String copyCommand, String tableNameTemp) {
        String queryId = null;
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(copyCommand)) {
            while (rs.next()) {
                String status = rs.getString("status");
                // Rows with any other status add nothing to the counters. A LOAD_FAILED row that
                // parsed zero rows aborts with the text of its first_error column.
                if ("LOADED".equals(status) || "PARTIALLY_LOADED".equals(status) || "LOAD_FAILED".equals(status)) {
                    try {
                        copyIntoRowsLoaded += rs.getInt("rows_loaded");
                        copyIntoRowsParsed += rs.getInt("rows_parsed");
                    } catch (SQLException e) {
                        this.abort(status, e);
                    }
                    if ("LOAD_FAILED".equals(status) && rs.getInt("rows_parsed") == 0) {
                        this.abort(rs.getString("first_error"), null);
                    }
                }
                // The query id is overwritten on every row, so the last row's value is the one
                // used. A result set that is not a SnowflakeResultSet yields "_last", which
                // becomes the job_id passed to validate.
                queryId = Optional.ofNullable(rs).filter(SnowflakeResultSet.class::isInstance)
                        .map(SnowflakeResultSet.class::cast).map(this::getQueryId).orElse("_last");
            }
        } catch (SQLException e) {
            this.abort(I18N_MESSAGES.getMessage("error.copyingData"), e);
        }
        // For example, 100 rows parsed and 97 loaded give 3 error records, and the rejected rows
        // are then fetched only if the listener asks for them.
        int errorRecordCount = copyIntoRowsParsed - copyIntoRowsLoaded;
        listener.addErrorRecordCount(errorRecordCount);

        if (errorRecordCount == 0) {
            listener.addErrorCount(0);
        } else if (listener.needErrors()) {
            int errorCount = 0;
            // The validate table function returns the rows that the COPY job identified by queryId
            // rejected. Each row becomes a StorageLoadingError, and when the listener throws on
            // error, the first one aborts the load.
            String errorCopyCommand = String.format("select * from table (validate (%1$s, job_id => '%2$s'))",
                    tableNameTemp, queryId);
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(errorCopyCommand)) {
                while (rs.next()) {
                    errorCount++;
                    StorageLoadingError loadError = new StorageLoadingError(rs);
                    listener.addError(loadError);
                    if (listener.throwOnError()) {
                        this.abort(I18N_MESSAGES.getMessage("error.copyingData"), loadError.getException());
                    }
                }
            } catch (SQLException e) {
                // A failing validate query only logs a warning; errorCount still holds the rows
                // read before the failure and is reported below.
                LOGGER.warn(I18N_MESSAGES.getMessage("warn.rejectedLines", errorRecordCount, e.getMessage()));
            }
            listener.addErrorCount(errorCount);
        }

    }

    /**
     * abort always throws, so the null return is only reached in the type checker's view, never at
     * run time.
     */
    private String getQueryId(SnowflakeResultSet rs) {
        try {
            return rs.getQueryID();
        } catch (SQLException e) {
            this.abort(I18N_MESSAGES.getMessage("error.gettingErrors"), e);
        }
        return null;
    }

    /**
     * This method never returns normally: it always throws the runtime exception built from the
     * message and cause.
     */
    public void abort(String msg, Throwable e) {
        throw SnowflakeExceptionUtils.getTalendRuntimeException(msg, e);
    }

    public void outputAction() {
        try (Statement statement = connection.createStatement()) {
            statement.execute(getOutputActionCommand(operation));
            // getUpdateCount gives the number of rows the insert, merge or delete affected.
            listener.addOperationRecordCount(operation, statement.getUpdateCount());
        } catch (SQLException e) {
            this.abort(I18N_MESSAGES.getMessage("error.outputActionExecution"), e);
        }
    }

    public String getOutputActionCommand(Operation operation) {
        switch (operation) {
        case INSERT:
            return getInsertCommand();
        case MODIFY:
            return getUpdateCommand();
        case UPSERT:
            return getUpsertCommand();
        case DELETE:
            return getDeleteCommand();
        default:
            throw TalendRuntimeException
                    .createUnexpectedException(I18N_MESSAGES.getMessage("error.operationIsNotSupported"));
        }
    }

    public String getColumnsAsString() {
        // For example, columns A and B give "A","B"; names are wrapped in quotes but any embedded
        // quote characters are not escaped.
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sb.append("\",\"");
            }
            sb.append(columns.get(i));
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * A vector column is closed and followed by its cast, so the next separator must not add
     * another closing quote. For columns A and V, with V mapped to FLOAT and 3, the result is
     * "A","V"::VECTOR(FLOAT, 3). If the vector column comes first, the result is
     * "V"::VECTOR(FLOAT, 3),"A", with the final quote added after the loop.
     */
    public String getInsertValues() {
        StringBuilder sb = new StringBuilder("\"");
        boolean lastColumnVector = false;

        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                if(!lastColumnVector) {
                    sb.append("\"");
                }
                sb.append(",\"");
            }
            lastColumnVector = false;
            sb.append(columns.get(i));
            Pair<String, Integer> columnVectorProperty = snowflakeVector == null ? null
                    : snowflakeVector.getVectorProperties().get(columns.get(i));
            // vector columns are closed here and followed by their ::VECTOR cast
            if(columnVectorProperty != null) {
            	sb.append("\"");
            	addVectorToColumn(sb,columns.get(i));
                lastColumnVector = true;
            }
        }
        if(!lastColumnVector) {
            sb.append("\"");
        }
        return sb.toString();
    }
    
    /**
     * Columns without a vector entry, or a loader without a vector, leave the builder unchanged.
     */
    private void addVectorToColumn(StringBuilder sb, String column) {
        if (snowflakeVector == null) {
            return;
        }
        Pair<String, Integer> columnVectorProperty = snowflakeVector.getVectorProperties().get(column);
        if(columnVectorProperty != null) {
        	sb.append("::VECTOR(").append(columnVectorProperty.getLeft()).append(", ").append(columnVectorProperty.getRight()).append(")");
        }
    }

    /**
     * A null database or schema is left out, so schema S and table T give "S"."T".
     */
    public String getFullTableName() {
        StringBuilder sb = new StringBuilder();
        if (databaseName != null) {
            sb.append("\"").append(databaseName).append("\".");
        }
        if (schemaName != null) {
            sb.append("\"").append(schemaName).append("\".");
        }
        sb.append("\"").append(tableName).append("\"");
        return sb.toString();
    }

    /**
     * Key conditions are joined with and. A vector key gets its cast after the source side only;
     * for example, key ID gives target."ID"=source."ID".
     */
    String getKeysAsString(List<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(" and ");
            }
            sb.append("target.\"").append(keys.get(i)).append("\"=source.\"").append(keys.get(i)).append("\"");
            addVectorToColumn(sb,keys.get(i));
        }
        return sb.toString();
    }

    /**
     * Every column, including key columns, is assigned from the source row, with the same vector
     * casts as the other builders.
     */
    String getUpdateSet() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String column = columns.get(i);
            sb.append("target.\"").append(column).append("\"=source.\"").append(column).append("\"");
            addVectorToColumn(sb,columns.get(i));
        }
        return sb.toString();
    }

    /**
     * The values follow the same column order as getColumnsAsString, which supplies the insert
     * column list of the upsert.
     */
    String getUpsertValues() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("source.\"").append(columns.get(i)).append("\"");
            addVectorToColumn(sb,columns.get(i));
        }
        return sb.toString();
    }

    /**
     * Both the temporary table and its column list come from the configured target, so tableName
     * and columns must be set before this is called.
     */
    String getCreateTempTableCommand() {
        return String.format(CREATE_TEMP_TABLE_COMMAND, temporaryTable.getFullName(), getColumnsAsString(),
                getFullTableName());
    }

    /**
     * The insert reads its values through getInsertValues, so vector columns are cast while being
     * copied from the temporary table.
     */
    private String getInsertCommand() {
        return String.format(INSERT_COMMAND, getFullTableName(), getColumnsAsString(), getInsertValues(),
                temporaryTable.getFullName());
    }

    private String getUpdateCommand() {
        return String.format(UPDATE_COMMAND, getFullTableName(), temporaryTable.getFullName(), getKeysAsString(keys),
                getUpdateSet());
    }

    /**
     * The upsert updates matched rows through the keys and inserts unmatched rows with every
     * column taken from the source.
     */
    private String getUpsertCommand() {
        return String.format(UPSERT_COMMAND, getFullTableName(), temporaryTable.getFullName(), getKeysAsString(keys),
                getUpdateSet(), getColumnsAsString(), getUpsertValues());
    }

    private String getDeleteCommand() {
        return String.format(DELETE_COMMAND, getFullTableName(), temporaryTable.getFullName(), getKeysAsString(keys));
    }

    public int getCopyIntoRowsParsed() {
        return copyIntoRowsParsed;
    }

    public int getCopyIntoRowsLoaded() {
        return copyIntoRowsLoaded;
    }

    public LoadResultListener getListener() {
        return listener;
    }

    /**
     * The listener is kept as a StorageResultListener, so any other implementation fails here with
     * ClassCastException.
     */
    public void setListener(LoadResultListener listener) {
        this.listener = (StorageResultListener) listener;
    }
}
