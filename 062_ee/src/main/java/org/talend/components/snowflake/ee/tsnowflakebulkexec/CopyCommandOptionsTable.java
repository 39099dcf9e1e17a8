/*
 * Restricts the option column of the inherited command-options table to the COPY option names in
 * the enum, and supplies the option string used in default mode. setupProperties fills the allowed
 * values from the enum, in declaration order.
 */
package org.talend.components.snowflake.ee.tsnowflakebulkexec;

import java.util.ArrayList;
import java.util.List;

import org.talend.components.snowflake.ee.SnowflakeCommandOptionsTable;

public class CopyCommandOptionsTable extends SnowflakeCommandOptionsTable {

    private static final long serialVersionUID = 1L;

    /**
     * Continues past bad rows and reads gzip-compressed CSV, with commas between fields and fields
     * optionally enclosed in double quotes.
     */
    public static final String DEFAULT_COPY_COMMAND_OPTIONS = "ON_ERROR='continue' FILE_FORMAT=(type=csv "
            + "field_delimiter=',' compression=gzip field_optionally_enclosed_by='\"')";

    public static enum CopyCommandOptions {
        ENCRYPTION,
        FILES,
        PATTERN,
        FILE_FORMAT,
        ON_ERROR,
        SIZE_LIMIT,
        PURGE,
        RETURN_FAILED_ONLY,
        ENFORCE_LENGTH,
        TRUNCATECOLUMNS,
        FORCE,
        LOAD_UNCERTAIN_FILES;
    }

    public CopyCommandOptionsTable(String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();

        // The list follows enum declaration order, which is the order the choices appear in the
        // column.
        List<String> optionPossibleValues = new ArrayList<>();
        for (CopyCommandOptions possibleValue : CopyCommandOptions.values()) {
            optionPossibleValues.add(possibleValue.name());
        }
        option.setPossibleValues(optionPossibleValues);
    }

}
