/*
 * Holds the optional filter lists (states, assignees, priorities and tags). StewardshipInput
 * passes these with the dataset to ParamService.addInputFilters, and they are laid out as two rows
 * of two fields.
 */
package org.talend.components.stewardship.source;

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

/**
 * Setters are generated and return this, so calls like setStates(..).setTags(..) can be chained,
 * while the getters are written by hand below.
 */
@Setter
@Accessors(chain = true)
@GridLayout({
        @GridLayout.Row({ "states", "assignees" }),
        @GridLayout.Row({ "priorities", "tags" }),
})
public class InputRecordMetadata implements Serializable {

    @Option
    @Documentation("States of the record.")
    private List<State> states;

    @Option
    @Documentation("Assignee for the record.")
    private List<Assignee> assignees;

    @Option
    @Documentation("Priority of the record.")
    private List<Priority> priorities;

    @Option
    @Documentation("Tags on the record.")
    private List<String> tags;

    // Each getter returns an empty list instead of null for an unset option, so callers can
    // iterate without a null check; a list that is set is returned as is.
    public List<State> getStates() {
        return states != null ? states : Collections.emptyList();
    }

    public List<Assignee> getAssignees() {
        return assignees != null ? assignees : Collections.emptyList();
    }

    public List<Priority> getPriorities() {
        return priorities != null ? priorities : Collections.emptyList();
    }

    public List<String> getTags() {
        return tags != null ? tags : Collections.emptyList();
    }
}
