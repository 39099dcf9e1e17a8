/*
 * Holds the settings of a data stewardship output component, which the component framework renders
 * as a form: the main layout lists the fields in row order, and laxSchema sits alone on an
 * Advanced tab. The outputAction value decides what is visible. The task fields show only for
 * INSERT, and taskIdColumn shows only for DELETE. Each custom field shows only while its paired
 * selector holds the value "Custom". Several suggestion lists are fetched by named actions that
 * receive sibling options through relative paths.
 */
package org.talend.components.datastewardship.output;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.datastewardship.common.TaskPriority;
import org.talend.components.datastewardship.dataset.DSDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Proposable;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayouts({ @GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row("outputAction"), @GridLayout.Row("taskState"),
        @GridLayout.Row("customState"), @GridLayout.Row("taskAssignee"), @GridLayout.Row("customAssignee"),
        @GridLayout.Row("taskPriority"), @GridLayout.Row("customPriority"), @GridLayout.Row("taskTags"),
        @GridLayout.Row("arbitrationChoice"), @GridLayout.Row("comments"), @GridLayout.Row("taskIdColumn") }),
        @GridLayout(names = "Advanced", value = { @GridLayout.Row("laxSchema") })

})
@Documentation("Data stewardship output configuration.")
@Data
public class DSOutputConfiguration implements Serializable {

    @Option
    @Documentation("Data stewardship dataset.")
    private DSDataset dataset;

    // Starting at INSERT means a new configuration shows the insert fields until the user switches
    // to DELETE.
    @Option
    @Required
    @Documentation("Write operation.")
    private OutputAction outputAction = OutputAction.INSERT;

    // The form default is true, but a plain Java instance starts at false because the field has no
    // initializer.
    @Option
    @DefaultValue("true")
    @ActiveIf(target = "outputAction", value = "INSERT")
    @Documentation("Use lax Schema mode.")
    private boolean laxSchema;

    // The path "../dataset" resolves from this field to the sibling dataset option, so the
    // suggested states follow the chosen dataset.
    @Option
    @Suggestable(value = "TASK_STATES_LIST_OUTPUT", parameters = { "../dataset" })
    @ActiveIf(target = "outputAction", value = "INSERT")
    @Documentation("Task State.")
    private String taskState;

    // Both conditions must hold, so this shows only for INSERT with taskState exactly "Custom".
    @Option
    @ActiveIfs({ @ActiveIf(target = "outputAction", value = "INSERT"), @ActiveIf(target = "taskState", value = "Custom") })
    @Documentation("Custom State.")
    private String customState;

    // The suggestions depend on both the dataset and the selected state, so changing the state can
    // change the assignee list.
    @Option
    @Suggestable(value = "TASK_ASSIGNEE_LIST_OUTPUT", parameters = { "../dataset", "../taskState" })
    @DefaultValue("No Assignee")
    @ActiveIf(target = "outputAction", value = "INSERT")
    @Documentation("Task Assignee.")
    private String taskAssignee;

    @Option
    @ActiveIfs({ @ActiveIf(target = "outputAction", value = "INSERT"), @ActiveIf(target = "taskAssignee", value = "Custom") })
    @Documentation("Custom Assignee.")
    private String customAssignee;

    // The Java default is the value of the MEDIUM priority, picked from a proposal list.
    @Option
    @Proposable("PRIORITY_LIST_OUTPUT")
    @ActiveIf(target = "outputAction", value = "INSERT")
    @Documentation("Task Priority.")
    private String taskPriority = TaskPriority.MEDIUM.getValue();

    @Option
    @ActiveIfs({ @ActiveIf(target = "outputAction", value = "INSERT"), @ActiveIf(target = "taskPriority", value = "Custom") })
    @Documentation("Custom Priority.")
    private String customPriority;

    @Option
    @ActiveIf(target = "outputAction", value = "INSERT")
    @Documentation("Task Tags.")
    private String taskTags;

    // Like taskState, its suggestions are computed from the chosen dataset.
    @Option
    @Suggestable(value = "ARBITRATION_CHOICE_LIST_OUTPUT", parameters = { "../dataset" })
    @ActiveIf(target = ".", value = "-2147483648")
    @Documentation("Arbitration Choice.")
    private String arbitrationChoice;

    // Each row is one field name and comment pair.
    @Option
    @ActiveIf(target = "outputAction", value = "INSERT")
    @Documentation("Task Comments Table.")
    private List<DSTaskComments> comments;

    // The proposals are the paths of the incoming records, and the chosen column supplies the task
    // id used when deleting.
    @Option
    @Proposable("INCOMING_PATHS_DYNAMIC")
    @ActiveIf(target = "outputAction", value = "DELETE")
    @Documentation("Id column from source.")
    private String taskIdColumn;

    // ActiveIf conditions compare against these constant names as strings, so renaming a constant
    // silently breaks those conditions.
    public enum OutputAction {
        INSERT,
        DELETE
    }
}
