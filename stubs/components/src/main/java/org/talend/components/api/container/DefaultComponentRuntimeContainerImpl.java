// Stand-in for the maker's default RuntimeContainer: an in-memory map per component id.
package org.talend.components.api.container;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each component's key/value data in insertion-ordered nested maps; an unknown id reads as
 * an empty map.
 */
public class DefaultComponentRuntimeContainerImpl implements RuntimeContainer {

    private final Map<String, Map<String, Object>> data = new LinkedHashMap<>();

    private final String componentId;

    public DefaultComponentRuntimeContainerImpl(final String componentId) {
        this.componentId = componentId;
    }

    @Override
    public Object getComponentData(final String id, final String key) {
        return data.getOrDefault(id, Map.of()).get(key);
    }

    @Override
    public void setComponentData(final String id, final String key, final Object value) {
        data.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(key, value);
    }

    @Override
    public String getCurrentComponentId() {
        return componentId;
    }

    public Map<String, Object> getData(final String id) {
        return data.getOrDefault(id, Map.of());
    }
}
