// Stand-in for the studio's filter of nodes by component name.
package org.talend.core.model.components.filters;

import org.talend.designer.core.model.utils.emf.talendfile.NodeType;

public class NameComponentFilter implements IComponentFilter {

    private final String name;

    public NameComponentFilter(final String name) {
        this.name = name;
    }

    @Override
    public boolean accept(final NodeType node) {
        return name.equals(node.getComponentName());
    }
}
