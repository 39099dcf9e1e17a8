/*
 * Resolves a dictionary snapshot for a dictionary version and tenant, reusing one held in the
 * per-tenant map from DataprepDictionaryRegistry or creating it through the inherited create
 * method and storing it there. Null arguments are replaced by defaults before the lookup.
 */
package org.talend.components.dataprep.dq;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.dq.DeletableDictionarySnapshotState;
import org.talend.components.common.dq.DictionaryMetadata;
import org.talend.components.common.dq.provider.PresignedURLDictionaryProvider;
import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig;

@Slf4j
public class DataprepDictionaryProvider extends PresignedURLDictionaryProvider {

    /**
     * Creates a new instance of dictionary provider with the given configuration.
     *
     * @param presignedURLConfig The configuration that should be used.
     * @param providerConfig the provider config to use
     */
    public DataprepDictionaryProvider(PresignedConfig presignedURLConfig,
            RestTemplateDictionaryProviderConfig providerConfig) {
        super(presignedURLConfig, providerConfig);
    }

    /**
     * The method is synchronized on the provider, so for this instance the lookup, creation and
     * put happen as one step and a version is not created twice. A reused snapshot is returned
     * through bind(), while a newly created one is returned as is.
     */
    public synchronized DeletableDictionarySnapshot getOrCreate(final Long dictionaryVersion, String tenantId) {
        // A null version is treated as version 0. The method calls itself once with 0L, which then
        // takes the normal path.
        if (dictionaryVersion == null) {
            return getOrCreate((long) 0, tenantId);
        }

        // Falls back to the tenant id from the provider configuration.
        if (tenantId == null) {
            tenantId = getConfig().getTenantId();
        }

        Map<Long, DeletableDictionarySnapshotState> registry = DataprepDictionaryRegistry.getInstance(tenantId);
        if (registry.containsKey(dictionaryVersion)) {
            log.info("The dictionary '{}' is found in the local registry - reusing it", dictionaryVersion);
            DeletableDictionarySnapshot dict = registry.get(dictionaryVersion).getDictionarySnapshot();
            return dict.bind();
        }
        log.info("The dictionary '{}' can't be found in the local registry - creating it", dictionaryVersion);
        DeletableDictionarySnapshot dictionarySnapshot = this.create(dictionaryVersion);
        DictionaryMetadata metadata = new DictionaryMetadata(tenantId, dictionaryVersion);
        // Records the new snapshot under its version so the next call with the same tenant and
        // version takes the reuse branch.
        registry.put(dictionaryVersion,
                new DeletableDictionarySnapshotState(dictionarySnapshot, true, metadata));
        return dictionarySnapshot;
    }

}
