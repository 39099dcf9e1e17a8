/*
 * Normalizes JDBC date and time values to a ZonedDateTime in UTC, checking the java.sql types
 * first and then the java.time types. Zoned and offset values keep their instant. Values without a
 * zone are read in the JVM's default zone, and a date becomes midnight in UTC. Anything else, null
 * included, falls through to FieldMapper.map.
 */
package org.talend.components.jdbc.ee.tea.mappers;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.talend.sdk.tea.v3.TeaType;

/**
 * Dates and timestamps as ZonedDateTime in UTC. Timestamps without zone are instants of the JVM's zone (as the driver
 * read them); a date is its midnight in UTC.
 */
public class DateTimeMapper implements FieldMapper<ZonedDateTime> {

    private static final DateTimeMapper INSTANCE = new DateTimeMapper();

    private DateTimeMapper() {
    }

    @Override
    public TeaType getTargetType() {
        return TeaType.DATETIME;
    }

    public static ZonedDateTime mapDateTime(final Object fieldAsObject, final String fieldName) {
        if (fieldAsObject instanceof Timestamp) {
            // Keeps the instant, e.g. 10:00 read by a JVM at UTC+2 becomes 08:00Z.
            return ((Timestamp) fieldAsObject).toInstant().atZone(ZoneOffset.UTC);
        }
        if (fieldAsObject instanceof Date) {
            // Only the calendar day survives: toLocalDate reads it in the JVM's zone, and
            // 2015-12-10 becomes 2015-12-10T00:00Z whatever that zone is.
            return ((Date) fieldAsObject).toLocalDate().atStartOfDay(ZoneOffset.UTC);
        }
        if (fieldAsObject instanceof LocalDate) {
            return ((LocalDate) fieldAsObject).atStartOfDay(ZoneOffset.UTC);
        }
        if (fieldAsObject instanceof LocalDateTime) {
            // Timestamp.valueOf reads the local value in the JVM's default zone, matching the
            // Timestamp case: at UTC+2, 10:00 becomes 08:00Z.
            return Timestamp.valueOf((LocalDateTime) fieldAsObject).toInstant().atZone(ZoneOffset.UTC);
        }
        if (fieldAsObject instanceof OffsetDateTime) {
            // Same instant shifted to UTC, e.g. 10:00+02:00 becomes 08:00Z.
            return ((OffsetDateTime) fieldAsObject).atZoneSameInstant(ZoneOffset.UTC);
        }
        if (fieldAsObject instanceof ZonedDateTime) {
            return ((ZonedDateTime) fieldAsObject).withZoneSameInstant(ZoneOffset.UTC);
        }
        // A ZonedDateTime was handled above, so this only returns null or throws, e.g. a String is
        // a cast error.
        return INSTANCE.map(fieldAsObject, fieldName, ZonedDateTime.class);
    }
}
