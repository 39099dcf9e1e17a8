package org.talend.components.snowflake.ee;

import java.util.List;

import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

/** A table of command options (option name column, value column) that gives the option text of a command. */
public class SnowflakeCommandOptionsTable extends PropertiesImpl {

    private static final long serialVersionUID = 1L;

    public Property<List<String>> option = PropertyFactory.newList("option");

    /**
     * Values are appended through StringBuilder.append(Object), e.g. 4 gives "PARALLEL=4" and true
     * gives "AUTO_COMPRESS=true".
     */
    public Property<List<Object>> value = PropertyFactory.newList("value");

    public SnowflakeCommandOptionsTable(final String name) {
        super(name);
    }

    /** The rows as "OPTION=value" separated by spaces, e.g. "PARALLEL=4 AUTO_COMPRESS=true"; rows without a name are left out. */
    public String generateCommandOptions() {
        List<String> options = option.getValue();
        List<Object> values = value.getValue();
        StringBuilder sb = new StringBuilder();
        // A null option list gives an empty string.
        for (int i = 0; options != null && i < options.size(); i++) {
            if (options.get(i) == null || options.get(i).isEmpty()) {
                // A skipped row adds no separator, so the spaces only sit between written pairs.
                continue;
            }
            // A missing or null value still writes the option, as "OPTION=".
            Object optionValue = values != null && i < values.size() ? values.get(i) : null;
            sb.append(sb.length() > 0 ? " " : "").append(options.get(i)).append('=').append(optionValue == null ? "" : optionValue);
        }
        return sb.toString();
    }
}
