// Stand-in for the component framework's LocalCache: only the members the connectors call.
package org.talend.sdk.component.api.service.cache;

import java.util.function.Predicate;
import java.util.function.Supplier;

public interface LocalCache {

    /** The cached value of the key, computed when absent or older than the timeout (milliseconds). */
    <T> T computeIfAbsent(Class<T> expectedClass, String key, long timeoutMs, Supplier<T> value);

    <T> T computeIfAbsent(Class<T> expectedClass, String key, Supplier<T> value);

    void evict(String key);

    /**
     * As computeIfAbsent with a timeout; when the entry expires or is evicted, the predicate is asked whether it may
     * go (true: removed). A cache that keeps no such callback computes as the method without it.
     */
    default <T> T computeIfAbsent(final Class<T> expectedClass, final String key, final Predicate<Element> toRemove,
            final long timeoutMs, final Supplier<T> value) {
        // Drops the predicate, which the framework's own cache keeps and calls.
        return computeIfAbsent(expectedClass, key, timeoutMs, value);
    }

    /** A cached entry, as the eviction predicate sees it. */
    interface Element {

        <T> T getValue();

        long getEndOfValidity();
    }
}
