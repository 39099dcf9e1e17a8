/*
 * Holds one process-wide map per tenant, keyed by dictionary version, so that all callers for a
 * tenant share the same snapshots.
 */
package org.talend.components.dataprep.dq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talend.components.common.dq.DeletableDictionarySnapshotState;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DataprepDictionaryRegistry {

    private static final Map<String, Map<Long, DeletableDictionarySnapshotState>> REGISTRY = new ConcurrentHashMap<>();

    public static synchronized Map<Long, DeletableDictionarySnapshotState> getInstance(final String tenantId) {
        // computeIfAbsent returns the same inner map on every call for a given tenant. A null
        // tenant id throws NullPointerException, because ConcurrentHashMap rejects null keys.
        return REGISTRY.computeIfAbsent(tenantId, k -> new ConcurrentHashMap<>());
    }
}
