package org.talend.components.salesforce.commons;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class SFCommonHelper {

    private SFCommonHelper() {
    }

    /** The date as a calendar in the local time zone, or in UTC. */
    public static Calendar convertDateToCalendar(final Date date, final boolean useLocalTZ) {
        // A null date gives null, not a calendar set to the current time.
        if (date == null) {
            return null;
        }
        // Local means the JVM default zone; the instant is the same either way, only the zone
        // differs.
        final Calendar calendar = Calendar.getInstance(useLocalTZ ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return calendar;
    }
}
