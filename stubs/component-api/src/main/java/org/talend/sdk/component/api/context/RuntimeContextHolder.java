// Stand-in for the component framework's RuntimeContextHolder: only the members the connectors call.
package org.talend.sdk.component.api.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runtime values of one component instance (its connector id and the variables it publishes with
 * {@link #set}) plus read access to the job's global variables.
 */
public class RuntimeContextHolder implements Serializable {

    private final String connectorId;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final Map<String, Object> globals;

    public RuntimeContextHolder(final String connectorId, final Map<String, Object> globals) {
        this.connectorId = connectorId;
        this.globals = globals == null ? new HashMap<>() : globals;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public Object get(final String key) {
        return values.get(key);
    }

    public void set(final String key, final Object value) {
        values.put(key, value);
    }

    public Object getGlobal(final String key) {
        return globals.get(key);
    }

    public void setGlobal(final String key, final Object value) {
        globals.put(key, value);
    }

    /** The variables set so far, in the order they were first set. */
    public Map<String, Object> getAll() {
        return values;
    }
}
