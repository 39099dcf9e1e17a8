// Stand-in for the stream library's TimestampUtil: instants as micro-seconds and days since the epoch.
package org.talend.components.common.stream;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public final class TimestampUtil {

    private TimestampUtil() {
    }

    public static long toMicroSeconds(final Instant instant) {
        return Math.addExact(Math.multiplyExact(instant.getEpochSecond(), 1_000_000L), instant.getNano() / 1_000L);
    }

    public static int toDays(final Instant instant) {
        return Math.toIntExact(Math.floorDiv(instant.getEpochSecond(), ChronoUnit.DAYS.getDuration().getSeconds()));
    }
}
