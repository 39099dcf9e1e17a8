/*
 * Process-wide store of dictionary snapshot states, keeping one version-keyed map per tenant in a
 * static map.
 */
package org.talend.components.dataprep.service.dictionary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talend.components.common.dq.DeletableDictionarySnapshotState;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DataprepDictionaryRegistry {

    private static final Map<String, Map<Long, DeletableDictionarySnapshotState>> REGISTRY = new ConcurrentHashMap<>();

    public static synchronized Map<Long, DeletableDictionarySnapshotState> getInstance(final String tenantId) {
        // The first request for a tenant creates its empty map and later requests return that same
        // map; a null tenant id throws NullPointerException.
        return REGISTRY.computeIfAbsent(tenantId, k -> new ConcurrentHashMap<>());
    }

}
