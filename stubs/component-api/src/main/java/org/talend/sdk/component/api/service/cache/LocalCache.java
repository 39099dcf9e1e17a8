// Stand-in for the component framework's LocalCache: only the members the connectors call.
package org.talend.sdk.component.api.service.cache;

import java.util.function.Supplier;

public interface LocalCache {

    /** The cached value of the key, computed when absent or older than the timeout (milliseconds). */
    <T> T computeIfAbsent(Class<T> expectedClass, String key, long timeoutMs, Supplier<T> value);

    <T> T computeIfAbsent(Class<T> expectedClass, String key, Supplier<T> value);

    void evict(String key);
}
