package com.caltenor.rules;

import com.google.protobuf.Timestamp;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Date and time-zone helpers of the rules: zone choices, UTC offsets, and date values turned into CEL timestamps.
 */
public final class DQDataUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DQDataUtils() {
    }

    /**
     * Zone id -> its English name, sorted by id.
     */
    public static Map<String, String> getTimeZonesMap() {
        // The TreeMap keeps zone ids in natural string order, so the listing is stable whatever
        // order the JDK returns them in.
        Map<String, String> zones = new TreeMap<>();
        ZoneId.getAvailableZoneIds()
                .forEach(id -> zones.put(id, ZoneId.of(id).getDisplayName(TextStyle.FULL, Locale.ENGLISH)));
        return zones;
    }

    /**
     * The current offset of a zone as "UTC+hh:mm" (a zone id itself); "UTC" for no zone.
     */
    public static String formatUtcOffset(String zoneId) {
        // A null or blank zone gives plain "UTC" with no offset part.
        if (StringUtils.isBlank(zoneId)) {
            return "UTC";
        }
        // The offset is taken at the current instant, so a zone with daylight saving gives a
        // different text across the year. An unknown id makes ZoneId.of throw.
        ZoneOffset offset = ZoneId.of(zoneId).getRules().getOffset(Instant.now());
        // The id of ZoneOffset.UTC is "Z", hence the explicit "+00:00"; other offsets already read
        // like "+05:30", giving "UTC+05:30".
        return "UTC" + (ZoneOffset.UTC.equals(offset) ? "+00:00" : offset.getId());
    }

    /**
     * A date-time value (ZonedDateTime, OffsetDateTime, Instant, Date or epoch milliseconds) at UTC; other values as
     * they are.
     */
    public static Object convertTimestampToUTC(Object value) {
        Instant instant = toInstant(value);
        // Values toInstant does not know, such as text or an Integer, come back unchanged.
        return instant == null ? value : ZonedDateTime.ofInstant(instant, ZoneOffset.UTC);
    }

    /**
     * A date value as a CEL timestamp; text without a zone ("2024-05-01", "2024-05-01T10:00") is read in the given
     * zone. Unreadable values are given back as they are.
     */
    public static Object toCelTimestamp(Object value, ZoneId zone) {
        Instant instant = toInstant(value);
        // Only text is parsed, after trimming; without a zone, text that has none is read at UTC.
        if (instant == null && value instanceof String) {
            instant = parse(((String) value).trim(), zone == null ? ZoneOffset.UTC : zone);
        }
        if (instant == null) {
            return value;
        }
        // The protobuf Timestamp splits the instant into whole seconds and nanos; epoch
        // milliseconds 1500 give seconds 1 and nanos 500000000.
        return Timestamp.newBuilder().setSeconds(instant.getEpochSecond()).setNanos(instant.getNano()).build();
    }

    private static Instant toInstant(Object value) {
        if (value instanceof ZonedDateTime) {
            return ((ZonedDateTime) value).toInstant();
        } else if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).toInstant();
        } else if (value instanceof Instant) {
            return (Instant) value;
        } else if (value instanceof Date) {
            return ((Date) value).toInstant();
        } else if (value instanceof Long) {
            return Instant.ofEpochMilli((Long) value);
        }
        return null;
    }

    private static Instant parse(String text, ZoneId zone) {
        try {
            // An offset in the text comes first, so it wins over the given zone. Then a date-time
            // without zone is tried, then a date alone.
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException notWithOffset) {
            try {
                // A space between date and time is accepted by turning it into the ISO 'T'.
                return LocalDateTime.parse(text.replace(' ', 'T')).atZone(zone).toInstant();
            } catch (DateTimeParseException notDateTime) {
                try {
                    // A date alone becomes the start of that day in the zone.
                    return LocalDate.parse(text).atStartOfDay(zone).toInstant();
                } catch (DateTimeParseException notDate) {
                    // When no form matches, the result is null and toCelTimestamp returns the
                    // original value.
                    return null;
                }
            }
        }
    }
}
