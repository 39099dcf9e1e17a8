/*
 * Fetches dictionary snapshots over HTTP through the REST-template connector instead of Maven.
 * PresignedConfig holds the tenant, token, producer URL and temporary folder. create turns it into
 * connector properties and provider properties with default cache settings, builds a provider from
 * the injected configuration and asks it for the tenant's snapshot.
 */
package org.talend.components.common.dq.provider;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig;
import org.talend.tsd.dictionary.provider.service.RestTemplateDictionaryProvider;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;
import org.talend.tsd.utils.CacheProperties;

/**
 * Dictionary provider based on presigned URLs.
 */
@Getter(AccessLevel.PROTECTED)
@AllArgsConstructor
public class PresignedURLDictionaryProvider extends DictionaryProvider {

    private final PresignedConfig config;

    private final RestTemplateDictionaryProviderConfig providerConfig;

    @Override
    protected DeletableDictionarySnapshot create(Long dictionaryVersion) {
        RestTemplateConnectorProperties properties = config.restProperties();
        // The same temporary folder is used both here and in the connector properties from
        // restProperties.
        DictionaryProviderProperties dictionaryProviderProperties = new DictionaryProviderProperties(config.getTemporaryFolder(), new CacheProperties());
        RestTemplateDictionaryProvider dictionaryProvider = providerConfig.build(dictionaryProviderProperties, properties);
        // Unlike the Maven provider, the version is passed through unchanged, so 0 is not turned
        // into null here.
        return dictionaryProvider.getBy(config.getTenantId(), dictionaryVersion);
    }

    @Getter
    @Builder
    @AllArgsConstructor(access = AccessLevel.PROTECTED)
    public static class PresignedConfig {

        private final String tenantId;

        private final String personalTokenAccess;

        private String producerUrl;

        /**
         * Used when the builder does not set a folder, giving a path relative to the working
         * directory.
         */
        @Builder.Default
        private String temporaryFolder = "target/demoTmp";

        public RestTemplateConnectorProperties restProperties() {
            return new RestTemplateConnectorProperties(temporaryFolder, true, producerUrl, "dq://url",
                    personalTokenAccess);
        }
    }
}
