/*
 * Holds the task reader's options in two grids. The main grid holds the dataset, the state,
 * assignee, priority and tag filters, the arbitration choice, the query and the golden flag; the
 * Advanced grid holds the batch size, lax schema and consume flag. The state, assignee and
 * priority selectors each have a companion field that is shown only when the selector holds
 * exactly "Custom". Suggestion lists are requested with the selected dataset as a parameter.
 * Lombok generates the accessors that DSInputSource reads once, in its constructor.
 */
package org.talend.components.datastewardship.source;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.datastewardship.dataset.DSDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Proposable;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Max;
import org.talend.sdk.component.api.configuration.constraint.Min;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayouts({
    @GridLayout({
        @GridLayout.Row("dataset"),
        @GridLayout.Row("taskState"),
        @GridLayout.Row("customState"),

        @GridLayout.Row("taskAssignee"),
        @GridLayout.Row("customAssignee"),

        @GridLayout.Row("taskPriority"),
        @GridLayout.Row("customPriority"),

        @GridLayout.Row("taskTags"),
        @GridLayout.Row("arbitrationChoice"),

        @GridLayout.Row("searchQuery"),

        @GridLayout.Row("goldenOnly")
    }),
    @GridLayout(names = "Advanced", value = {
            @GridLayout.Row("batchSize"),
            @GridLayout.Row("laxSchema"),
            @GridLayout.Row("consumeTasks")
    })
})

@Data
@Documentation("Data stewardship input configuration.")
public class DSInputMapperConfiguration implements Serializable {

    @Option
    @Documentation("Data stewardship dataset.")
    private DSDataset dataset;

    // Defaults to true through the initializer. The source passes it to schema guessing, response
    // processing and record conversion.
    @Option
    @Documentation("Use lax Schema mode.")
    private boolean laxSchema = true;

    // The source turns a null state into "Any State" and then queries without a state name. Any
    // other label that is not custom is resolved to a campaign state name before querying.
    @Option
    @Suggestable(value = "TASK_STATES_LIST_INPUT", parameters = {"../dataset"})
    @Documentation("Task State.")
    private String taskState;

    @Option
    @ActiveIf(target = "taskState", value = "Custom")
    @Documentation("Custom State.")
    private String customState;

    // The assignee list is requested with both the dataset and the chosen state as parameters, so
    // the offered assignees depend on the state picked above.
    @Option
    @Suggestable(value = "TASK_ASSIGNEE_LIST_INPUT", parameters = { "../dataset", "../taskState" })
    @DefaultValue("No Assignee")
    @Documentation("Task Assignee.")
    private String taskAssignee;

    @Option
    @ActiveIf(target = "taskAssignee", value = "Custom")
    @Documentation("Custom Assignee.")
    private String customAssignee;

    @Option
    @Proposable("PRIORITY_LIST_INPUT")
    @DefaultValue("ANY_PRIORITY")
    @Documentation("Task Priority.")
    private String taskPriority;

    @Option
    @ActiveIf(target = "taskPriority", value = "Custom")
    @Documentation("Custom Priority.")
    private String customPriority;

    @Option
    @Documentation("Task Tags.")
    private String taskTags;

    @Option
    @Suggestable(value = "ARBITRATION_CHOICE_LIST_INPUT", parameters = {"../dataset"})
    @ActiveIf(target = ".", value = "-2147483648") //Integer.MIN_VALUE
    @Documentation("Arbitration Choice.")
    private String arbitrationChoice;

    @Option
    @Documentation("Query.")
    private String searchQuery;

    // Shown only for MERGING campaigns. The source passes it to schema guessing and to response
    // processing.
    @Option
    @ActiveIf(target = "../dataset.campaignType", value = "MERGING")
    @DefaultValue("true")
    @Documentation("Retrieve golden record only.")
    private boolean goldenOnly;

    // Serves both as the page size sent with each query and as the test for whether another page
    // exists. A page of exactly this many tasks, such as 50 of 50, leads to a request for the next
    // page; a shorter page ends reading.
    @Option
    @Min(value = 1)
    @Max(value = 200)
    @Documentation("Batch size.")
    private int batchSize = 50;

    // When set, the source marks every task matching the shared query filter as consumed when it
    // is released, which happens after reading.
    @Option
    @DefaultValue("true")
    @Documentation("Consume tasks when they are read.")
    private boolean consumeTasks;

}
