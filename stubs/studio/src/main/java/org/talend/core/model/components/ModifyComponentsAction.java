// Stand-in for the studio's job migration helper: applies the conversions to every node the filter accepts and
// tells whether any node changed.
package org.talend.core.model.components;

import java.util.List;

import org.talend.core.model.components.conversions.IComponentConversion;
import org.talend.core.model.components.filters.IComponentFilter;
import org.talend.core.model.properties.Item;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

public final class ModifyComponentsAction {

    private ModifyComponentsAction() {
    }

    public static boolean searchAndModify(final Item item, final ProcessType processType,
            final IComponentFilter filter, final List<IComponentConversion> conversions) {
        boolean modified = false;
        for (final NodeType node : processType.getNode()) {
            if (filter.accept(node)) {
                final String before = node.toString();
                conversions.forEach(c -> c.transform(node));
                modified |= !before.equals(node.toString());
            }
        }
        return modified;
    }
}
