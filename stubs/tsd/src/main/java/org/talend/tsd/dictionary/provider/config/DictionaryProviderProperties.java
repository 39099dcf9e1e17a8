// Stand-in for the maker's dictionary-provider type DictionaryProviderProperties: the folder that
// holds extracted dictionaries, and cache settings.
package org.talend.tsd.dictionary.provider.config;

import org.talend.tsd.utils.CacheProperties;

public class DictionaryProviderProperties {

    private final String folder;

    private final CacheProperties cache;

    public DictionaryProviderProperties(final String folder, final CacheProperties cache) {
        this.folder = folder;
        this.cache = cache;
    }

    public String getFolder() {
        return folder;
    }

    public CacheProperties getCache() {
        return cache;
    }
}
