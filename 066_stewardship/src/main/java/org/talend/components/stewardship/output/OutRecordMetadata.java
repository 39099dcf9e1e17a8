/*
 * Holds the per-record options that the output attaches to every record it sends: assignee,
 * priority and tags. It also reduces the priority choice to the single string placed in the
 * request. The nested assignee type pairs a suggested, read-only value with a custom value that is
 * shown only when the value is the custom marker.
 */
package org.talend.components.stewardship.output;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.stewardship.dataset.BaseAssignee;
import org.talend.components.stewardship.dataset.Priority;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.ReadOnly;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@GridLayout({
        @GridLayout.Row({ "priority", "assignee" }),
        @GridLayout.Row("tags")
})
public class OutRecordMetadata implements Serializable {

    @Option
    @Documentation("Assignee for the record.")
    private ReadOnlyAssignee assignee = new ReadOnlyAssignee();

    @Option
    @Documentation("Priority of the record.")
    private Priority priority = new Priority();

    @Option
    @Documentation("Tags on the record.")
    private List<String> tags;

    // Returns the custom text when useCustom() is true and that text is not blank, otherwise the
    // toString of the selected value. It returns null when priority is null, when the custom text
    // is blank or when no value is selected. Example: useCustom true with custom "  " gives null,
    // not the blank string. A null result leaves priority out of the JSON, because StewardRecord
    // marks it NON_NULL.
    public String evaluatePriority() {
        if (priority == null) {
            return null;
        }
        if (priority.useCustom()) {
            if (StringUtils.isNotBlank(priority.getCustom())) {
                return priority.getCustom();
            }
        } else {
            if (priority.getValue() != null) {
                return priority.getValue().toString();
            }
        }
        return null;
    }

    @GridLayout({
            @GridLayout.Row({ "value", "custom" })
    })
    @Getter
    @Setter
    @Accessors(chain = true)
    public static final class ReadOnlyAssignee implements BaseAssignee {

        // The default is set both in the UI and in the field initializer, so it also holds when
        // the configuration is built in code. Suggestions come from the ListAssignees action,
        // which receives the dataset option reached by the ../../../dataset path.
        @Option
        @ReadOnly
        @Required
        @DefaultValue("NO_ASSIGNEE_VALUE")
        @Suggestable(value = "ListAssignees", parameters = "../../../dataset")
        @Documentation("Assignee for the record.")
        private String value = "NO_ASSIGNEE_VALUE";

        // Shown only while value equals CUSTOM_ASSIGNEE_VALUE.
        @Option
        @ActiveIf(target = "value", value = "CUSTOM_ASSIGNEE_VALUE")
        @Documentation("Custom assignee for the record.")
        private String custom;

    }
}
