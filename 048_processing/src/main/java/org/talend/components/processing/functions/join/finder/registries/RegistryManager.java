/*
 * Maps a registry type name to a lookup-records registry. Only "Memory" is known, and it gives a
 * new MemRegistry on each call; any other name, null included, throws IllegalArgumentException.
 */
package org.talend.components.processing.functions.join.finder.registries;

import org.talend.components.processing.functions.join.finder.RecordsRegistry;

/**
 * Gives the lookup-records registry of a registry type.
 */
public final class RegistryManager {

    private RegistryManager() {
    }

    public static RecordsRegistry find(final String registryTypeName) {
        if ("Memory".equals(registryTypeName)) {
            return new MemRegistry();
        }
        throw new IllegalArgumentException("Unknown registry type " + registryTypeName);
    }
}
