/*
 * Converts LocalDateTime to and from yyyy-MM-dd HH:mm text for the Johnzon mapper, so seconds and
 * smaller units are dropped on write and text in any other layout fails to parse.
 */
package org.talend.components.processing.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.johnzon.mapper.Converter;

public class LocalDateTimeConfigurationConverter implements Converter<LocalDateTime> {

    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    @Override
    public String toString(final LocalDateTime localDateTime) {
        return DATE_TIME_FORMATTER.format(localDateTime);
    }

    @Override
    public LocalDateTime fromString(final String date) {
        return LocalDateTime.parse(date, DATE_TIME_FORMATTER);
    }
}
