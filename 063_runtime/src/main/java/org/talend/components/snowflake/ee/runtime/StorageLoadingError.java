package org.talend.components.snowflake.ee.runtime;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

import net.snowflake.client.loader.LoadingError;

/**
 * One rejected row, read from the current row of a validate(...) result: each error property comes from the
 * column of the same name (ERROR, LINE, CHARACTER, BYTE_OFFSET, CATEGORY, CODE, SQL_STATE, COLUMN_NAME,
 * ROW_NUMBER, ROW_START_LINE, REJECTED_RECORD).
 */
public class StorageLoadingError {

    /**
     * EnumMap keeps the entries in ErrorProperty order. A column holding SQL NULL maps to null.
     */
    private final Map<LoadingError.ErrorProperty, String> properties = new EnumMap<>(LoadingError.ErrorProperty.class);

    public StorageLoadingError(ResultSet resultSet) throws SQLException {
        // Every property is read, so the result set must have a column for each ErrorProperty
        // name, or getString throws SQLException.
        for (LoadingError.ErrorProperty property : LoadingError.ErrorProperty.values()) {
            properties.put(property, resultSet.getString(property.name()));
        }
    }

    public String getProperty(LoadingError.ErrorProperty property) {
        return properties.get(property);
    }

    /** The error as an exception: its message, SQL state and code. */
    public Exception getException() {
        String code = properties.get(LoadingError.ErrorProperty.CODE);
        // A missing or non-numeric code gives vendor code 0. A code of " 12" gives 12 after
        // trimming.
        int vendorCode = 0;
        try {
            vendorCode = code == null ? 0 : Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            // a code that is no number stays in the message only
        }
        return new SQLException(properties.get(LoadingError.ErrorProperty.ERROR),
                properties.get(LoadingError.ErrorProperty.SQL_STATE), vendorCode);
    }
}
