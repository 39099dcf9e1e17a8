// Stand-in for the maker's Snowflake value formatter: the date, time and timestamp formats of loaded values.
package org.talend.components.snowflake.runtime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Formatter {

    public DateFormat getDateFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public DateFormat getTimeFormatter() {
        return new SimpleDateFormat("HH:mm:ss.SSS");
    }

    public DateFormat getTimestampFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }
}
