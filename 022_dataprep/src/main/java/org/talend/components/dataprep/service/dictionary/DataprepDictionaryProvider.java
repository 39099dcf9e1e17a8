/*
 * Hands out dictionary snapshots per tenant and version. It reuses snapshots already held in the
 * shared registry, and otherwise creates them through the presigned-URL provider and records them
 * there. The method is synchronized, so the lookup and the insert happen together for calls on one
 * provider.
 */
package org.talend.components.dataprep.service.dictionary;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.dq.DeletableDictionarySnapshotState;
import org.talend.components.common.dq.DictionaryMetadata;
import org.talend.components.common.dq.provider.PresignedURLDictionaryProvider;
import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig;

@Slf4j
public class DataprepDictionaryProvider extends PresignedURLDictionaryProvider {

    public DataprepDictionaryProvider(final PresignedConfig config, final RestTemplateDictionaryProviderConfig providerConfig) {
        super(config, providerConfig);
    }

    public synchronized DeletableDictionarySnapshot getOrCreate(final Long dictionaryVersion, String tenantId) {
        // A null version is treated as version 0 by re-entering with 0L, which the reentrant lock
        // allows.
        if (dictionaryVersion == null) {
            return getOrCreate(0L, tenantId);
        }

        // A missing tenant falls back to the tenant from the provider's config.
        if (tenantId == null) {
            tenantId = getConfig().getTenantId();
        }

        Map<Long, DeletableDictionarySnapshotState> registry = DataprepDictionaryRegistry.getInstance(tenantId);
        if (registry.containsKey(dictionaryVersion)) {
            log.info("The dictionary '{}' is found in the local registry - reusing it", dictionaryVersion);
            DeletableDictionarySnapshot dict = registry.get(dictionaryVersion).getDictionarySnapshot();
            // Reused snapshots are returned through bind(), while a freshly created one below is
            // returned directly after being stored with its tenant and version metadata.
            return dict.bind();
        }

        log.info("The dictionary '{}' can't be found in the local registry - creating it", dictionaryVersion);
        DeletableDictionarySnapshot dictionarySnapshot = create(dictionaryVersion);
        DictionaryMetadata metadata = new DictionaryMetadata(tenantId, dictionaryVersion);
        registry.put(dictionaryVersion, new DeletableDictionarySnapshotState(dictionarySnapshot, true, metadata));
        return dictionarySnapshot;
    }
}
