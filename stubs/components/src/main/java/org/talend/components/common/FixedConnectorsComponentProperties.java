// Stand-in for the maker's FixedConnectorsComponentProperties: settings whose flows are a fixed set of
// connectors, each naming the path of its SchemaProperties.
package org.talend.components.common;

import java.util.Set;

import org.apache.avro.Schema;
import org.talend.components.api.component.PropertyPathConnector;
import org.talend.components.api.properties.ComponentPropertiesImpl;
import org.talend.daikon.properties.PropertiesImpl;

public abstract class FixedConnectorsComponentProperties extends ComponentPropertiesImpl {

    private static final long serialVersionUID = 1L;

    public FixedConnectorsComponentProperties(final String name) {
        super(name);
    }

    protected abstract Set<PropertyPathConnector> getAllSchemaPropertiesConnectors(boolean isOutputConnection);

    public Set<PropertyPathConnector> getPossibleConnectors(final boolean isOutputConnection) {
        return getAllSchemaPropertiesConnectors(isOutputConnection);
    }

    /** The schema of the incoming flow (the first input connector's SchemaProperties), or null. */
    public Schema getInputSchema() {
        for (PropertyPathConnector connector : getAllSchemaPropertiesConnectors(false)) {
            PropertiesImpl target = this;
            for (String part : connector.getPropertyPath().split("\\.")) {
                target = target == null ? null : target.getNested(part);
            }
            if (target instanceof SchemaProperties) {
                return ((SchemaProperties) target).schema.getValue();
            }
        }
        return null;
    }
}
