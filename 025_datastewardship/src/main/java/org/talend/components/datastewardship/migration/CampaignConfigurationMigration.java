package org.talend.components.datastewardship.migration;

import java.util.Arrays;
import java.util.Map;

import org.talend.components.datastewardship.common.TaskPriority;
import org.talend.sdk.component.api.component.MigrationHandler;

/**
 * Version 1 of the input and output saved the task priority by its label ("Medium"); version 2 saves the value the
 * server stores (TaskPriority.getValue()). Other values (any/no priority, Custom) are kept.
 */
public class CampaignConfigurationMigration implements MigrationHandler {

    static final String TASK_PRIORITY = "configuration.taskPriority";

    @Override
    public Map<String, String> migrate(final int incomingVersion, final Map<String, String> incomingData) {
        final String priority = incomingData.get(TASK_PRIORITY);
        // Only configurations saved before version 2 hold labels. A missing priority stays missing
        // and is not added.
        if (incomingVersion < 2 && priority != null) {
            // Labels match in any case, so "High" becomes "3". A value that matches no label, such
            // as ANY_PRIORITY or Custom, is left as it is. The map is changed in place.
            Arrays.stream(TaskPriority.values()).filter(p -> p.getLabel().equalsIgnoreCase(priority)).findFirst()
                    .ifPresent(p -> incomingData.put(TASK_PRIORITY, p.getValue()));
        }
        return incomingData;
    }
}
