// Stand-in for the studio's node filter used by job migrations.
package org.talend.core.model.components.filters;

import org.talend.designer.core.model.utils.emf.talendfile.NodeType;

public interface IComponentFilter {

    boolean accept(NodeType node);
}
