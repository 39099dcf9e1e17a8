// Stand-in for the maker's dictionary-provider factory for presigned-URL downloads.
package org.talend.tsd.dictionary.provider.config;

import org.talend.dataquality.semantic.api.CategoryRegistryManager;
import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.tsd.dictionary.provider.service.RestTemplateDictionaryProvider;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;
import org.talend.tsd.maven.connector.service.JarService;

public class RestTemplateDictionaryProviderConfig {

    public RestTemplateDictionaryProvider build(final DictionaryProviderProperties properties,
            final RestTemplateConnectorProperties connectorProperties) {
        return new RestTemplateDictionaryProvider(properties, connectorProperties, new JarService(),
                new DeletableDictionarySnapshotOpener(new CategoryRegistryManager()));
    }
}
