/*
 * Carries the four filter lists (workflow states, assignees, priorities and tags) that pick
 * records in delete-by-filter mode, laid out two per row. Lombok generates only the chained
 * setters. The hand-written getters replace a null list with an empty one, so callers can iterate
 * without null checks.
 */
package org.talend.components.stewardship.delete;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.stewardship.dataset.Assignee;
import org.talend.components.stewardship.dataset.Priority;
import org.talend.components.stewardship.dataset.State;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayout({
        @GridLayout.Row({"states", "assignees"}),
        @GridLayout.Row({"priorities", "tags"})
})
@Setter
@Accessors(chain = true)
public class DeleteRecordMetadata implements Serializable {

    @Option
    @Documentation("Workflow states of the records to delete.")
    private List<State> states;

    @Option
    @Documentation("Assignees of the records to delete.")
    private List<Assignee> assignees;

    @Option
    @Documentation("Priorities of the records to delete.")
    private List<Priority> priorities;

    @Option
    @Documentation("Tags of the records to delete.")
    private List<String> tags;

    public List<State> getStates() {
        // An unset option yields Collections.emptyList(), which is shared and read-only, so adding
        // to it throws UnsupportedOperationException. A list that was set is returned as it is,
        // not copied, so changes made through the getter reach this object.
        return this.states != null ? this.states : Collections.emptyList();
    }

    public List<Assignee> getAssignees() {
        return this.assignees != null ? this.assignees : Collections.emptyList();
    }

    public List<Priority> getPriorities() {
        return this.priorities != null ? this.priorities : Collections.emptyList();
    }

    public List<String> getTags() {
        return this.tags != null ? this.tags : Collections.emptyList();
    }

}
