/*
 * Moves every job node matched by the DataQualityRulesQTC name filter from VERSION 1 to 2. execute
 * passes the item's process to a shared search-and-modify helper with one conversion, and maps its
 * boolean result to a migration outcome.
 */
package org.talend.studio.components.tck.dataqualityRule.migration;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.talend.core.model.components.ComponentUtilities;
import org.talend.core.model.components.ModifyComponentsAction;
import org.talend.core.model.components.conversions.IComponentConversion;
import org.talend.core.model.components.filters.IComponentFilter;
import org.talend.core.model.components.filters.NameComponentFilter;
import org.talend.core.model.migration.AbstractJobMigrationTask;
import org.talend.core.model.properties.Item;
import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.migration.IMigrationTask;

public class ChangeComponentVersionTask extends AbstractJobMigrationTask {

    @Override
    public Date getOrder() {
        // Months are zero-based and the calendar is lenient, so month 12 rolls into the next
        // year's first month.
        GregorianCalendar gc = new GregorianCalendar(2025, 12, 26, 0, 0, 0);
        return gc.getTime();
    }

    @Override
    public IMigrationTask.ExecutionResult execute(Item item) {
        ProcessType processType = getProcessType(item);
        try {
            IComponentFilter filter = new NameComponentFilter("DataQualityRulesQTC");
            boolean modified = ModifyComponentsAction.searchAndModify(item, processType, filter, Arrays.asList(new IComponentConversion[] { new ConvertVersion() }));
            // The helper's boolean picks a silent success or nothing-to-do.
            if (modified) {
                return IMigrationTask.ExecutionResult.SUCCESS_NO_ALERT;
            } else {
                return IMigrationTask.ExecutionResult.NOTHING_TO_DO;
            }
        } catch (Exception e) {
            // Exceptions in this block become a failure instead of propagating; getProcessType is
            // outside it.
            return IMigrationTask.ExecutionResult.FAILURE;
        }
    }

    private class ConvertVersion implements IComponentConversion {

        @Override
        public void transform(NodeType node) {
            final ElementParameterType versionParameter = ComponentUtilities.getNodeProperty(node, "VERSION");
            if (versionParameter != null) {
                // Only the exact value 1 is rewritten; other values and nodes lacking VERSION
                // stay, so reruns change nothing.
                if (versionParameter.getValue().equals("1")) {
                    ComponentUtilities.setNodeValue(node, "VERSION", "2");
                }
            }
        }
    }
}
