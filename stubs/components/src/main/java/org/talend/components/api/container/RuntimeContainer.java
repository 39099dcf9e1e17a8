// Stand-in for the maker's RuntimeContainer: the job's per-component data (shared connections, return values).
package org.talend.components.api.container;

public interface RuntimeContainer {

    Object getComponentData(String componentId, String key);

    void setComponentData(String componentId, String key, Object data);

    String getCurrentComponentId();
}
