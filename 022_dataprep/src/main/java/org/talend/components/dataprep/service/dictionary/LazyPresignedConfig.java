/*
 * Presigned-URL configuration whose tenant id is fetched from a supplier only when first asked
 * for, and which picks a random temporary folder once and reuses it.
 */
package org.talend.components.dataprep.service.dictionary;

import java.util.function.Supplier;

import org.talend.components.common.dq.provider.PresignedURLDictionaryProvider;
import org.talend.tsd.utils.RandomFolderNameProvider;

public final class LazyPresignedConfig extends PresignedURLDictionaryProvider.PresignedConfig {

    private String cachedTenantId;

    private String temporaryFolder;

    private final Supplier<String> tenantId;

    /**
     * Constructor for PresignedConfig with tenantId as a supplier.
     *
     * @param pat dataprep personal access token
     * @param presignedURLProducerUrl dataprep url
     */
    public LazyPresignedConfig(final Supplier<String> tenantId, final String pat, final String presignedURLProducerUrl) {
        // The parent receives a null tenant id because getTenantId is overridden to read the
        // supplier instead.
        super(null, pat, presignedURLProducerUrl, null);
        this.tenantId = tenantId;
    }

    @Override
    public String getTenantId() {
        // A null result is not cached, so the supplier is called again on the next request until
        // it returns a value.
        if (cachedTenantId != null) {
            return cachedTenantId;
        }
        this.cachedTenantId = this.tenantId.get();
        return this.cachedTenantId;
    }

    public String getTemporaryFolder() {
        if (this.temporaryFolder != null) {
            return this.temporaryFolder;
        }
        this.temporaryFolder = evaluateTemporaryFolder();
        return this.temporaryFolder;
    }

    private String evaluateTemporaryFolder() {
        RandomFolderNameProvider provider = new RandomFolderNameProvider();
        // The folder name is a new random one with the "dictionary_" prefix under the JVM's
        // java.io.tmpdir directory.
        return provider.newOne(System.getProperty("java.io.tmpdir"), "dictionary_").asPath().toString();
    }

}
