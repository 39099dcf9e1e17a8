/*
 * Option table for the PUT command that limits the option column to the names of
 * PutCommandOptions. It reuses the rows and option-text generation inherited from
 * SnowflakeCommandOptionsTable.
 */
package org.talend.components.snowflake.ee.tsnowflakeoutputbulk;

import java.util.ArrayList;
import java.util.List;

import org.talend.components.snowflake.ee.SnowflakeCommandOptionsTable;

public class PutCommandOptionsTable extends SnowflakeCommandOptionsTable {

    private static final long serialVersionUID = 1L;

    /**
     * PutCommandProperties writes this into the effective options at setup and whenever DEFAULT
     * mode is selected.
     */
    public final static String DEFAULT_PUT_COMMAND_OPTIONS = "PARALLEL=10 AUTO_COMPRESS=false";

    public enum PutCommandOptions {
        PARALLEL,
        AUTO_COMPRESS
    }

    public PutCommandOptionsTable(String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();

        List<String> optionPossibleValues = new ArrayList<>();

        // Each enum constant's name becomes an allowed option value, so adding a constant adds it
        // to the table's choices.
        for(PutCommandOptions possibleValue : PutCommandOptions.values()) {
            optionPossibleValues.add(possibleValue.name());
        }

        option.setPossibleValues(optionPossibleValues);
    }
}
