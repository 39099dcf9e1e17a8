// Stand-in for the QVD library's DataConverter: the zone and the QVD day-number conversions (days since 1899-12-30).
package com.caltenor.libqvd.common.impl;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

public final class DataConverter {

    public static final ZoneId UTC = ZoneOffset.UTC;

    private static final LocalDateTime EPOCH = LocalDateTime.of(1899, 12, 30, 0, 0);

    private static final double NANOS_PER_DAY = 86_400_000_000_000d;

    private DataConverter() {
    }

    public static int toDayNumber(final LocalDate date) {
        return (int) ChronoUnit.DAYS.between(EPOCH.toLocalDate(), date);
    }

    public static double toDayNumber(final LocalDateTime dateTime) {
        return ChronoUnit.NANOS.between(EPOCH, dateTime) / NANOS_PER_DAY;
    }

    public static LocalDate toLocalDate(final double dayNumber) {
        return EPOCH.toLocalDate().plusDays((long) Math.floor(dayNumber));
    }

    public static LocalDateTime toLocalDateTime(final double dayNumber) {
        // rounded to the millisecond: a day number (double) holds no finer time exactly
        final long millis = Math.round(dayNumber * 86_400_000d);
        return EPOCH.plus(millis, ChronoUnit.MILLIS);
    }
}
