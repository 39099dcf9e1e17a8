// Stand-in for the studio's node conversion used by job migrations.
package org.talend.core.model.components.conversions;

import org.talend.designer.core.model.utils.emf.talendfile.NodeType;

public interface IComponentConversion {

    void transform(NodeType node);
}
