// Stand-in for the maker's component definition: names a component, its settings class and its runtime.
package org.talend.components.api.component;

import java.util.Set;

import org.talend.components.api.component.runtime.ExecutionEngine;
import org.talend.components.api.properties.ComponentProperties;
import org.talend.daikon.runtime.RuntimeInfo;

/**
 * The library's interface also declares families and return properties.
 */
public interface ComponentDefinition {

    String getName();

    Class<? extends ComponentProperties> getPropertyClass();

    RuntimeInfo getRuntimeInfo(ExecutionEngine engine, ComponentProperties properties, ConnectorTopology topology);

    Set<ConnectorTopology> getSupportedConnectorTopologies();
}
