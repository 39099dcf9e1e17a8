package org.talend.components.snowflake.ee.runtime.loaders.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Loader formatter. It is used to provide preconfigured formatters
 */
public class LoaderFormatter {

    /**
     * Preconfigured SimpleDateFormat used for timestamp formatting
     */
    public static final ThreadLocal<SimpleDateFormat> LOADER_TIMESTAMP = new ThreadLocal<SimpleDateFormat>() {

        // SimpleDateFormat is not thread-safe, so each thread gets its own instance through this
        // ThreadLocal rather than sharing one.
        @Override
        protected SimpleDateFormat initialValue() {
            // Quoted underscores are literals, so a date formats as e.g. 20240131_142503_007,
            // fixed width and sortable by text.
            return new SimpleDateFormat("yyyyMMdd'_'HHmmss'_'SSS");
        }
    };

    /**
     * SimpleDateFormat for formatting timestamp for snowflake
     */
    private SimpleDateFormat loaderTimestampFormatter = LOADER_TIMESTAMP.get();

    /**
     *
     * @return SimpleDateFormat from {@link #LOADER_TIMESTAMP}
     */
    public SimpleDateFormat getLoaderTimestampFormatter() {
        // Returns the instance bound to the thread that constructed this object, so using it from
        // another thread shares that instance.
        return loaderTimestampFormatter;
    }

    /**
     * Just format date using {@link #loaderTimestampFormatter}
     *
     * @param date
     * @return
     */
    public String formatDate(Date date) {
        return getLoaderTimestampFormatter().format(date);
    }

}
