// Stand-in for the studio's helpers that read and write a node's parameters.
package org.talend.core.model.components;

import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;

public final class ComponentUtilities {

    private ComponentUtilities() {
    }

    public static ElementParameterType getNodeProperty(final NodeType node, final String name) {
        return node.getElementParameter().stream().filter(p -> name.equals(p.getName())).findFirst().orElse(null);
    }

    public static void setNodeValue(final NodeType node, final String name, final String value) {
        final ElementParameterType parameter = getNodeProperty(node, name);
        if (parameter == null) {
            node.getElementParameter().add(new ElementParameterType(name, value));
        } else {
            parameter.setValue(value);
        }
    }
}
