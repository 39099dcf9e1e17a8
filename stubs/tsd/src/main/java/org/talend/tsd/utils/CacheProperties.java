// Stand-in for the maker's dictionary-provider library type CacheProperties: cache size and duration.
package org.talend.tsd.utils;

import java.util.concurrent.TimeUnit;

public class CacheProperties {

    private final Long maximumSize;

    private final DurationProperty duration;

    public CacheProperties() {
        this(100L, new DurationProperty(10L, TimeUnit.MINUTES));
    }

    public CacheProperties(final Long maximumSize, final DurationProperty duration) {
        this.maximumSize = maximumSize;
        this.duration = duration;
    }

    public Long getMaximumSize() {
        return maximumSize;
    }

    public long durationMillis() {
        return duration.unit.toMillis(duration.amount);
    }

    public static class DurationProperty {

        private final Long amount;

        private final TimeUnit unit;

        public DurationProperty(final Long amount, final TimeUnit unit) {
            this.amount = amount;
            this.unit = unit;
        }
    }
}
