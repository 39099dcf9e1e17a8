/*
 * Turns the filter settings of the read and delete configurations into HTTP query parameters.
 * addInputFilters and addDeleteFilters walk assignees, tags, states and priorities, each in its
 * own order. They delegate to per-kind helpers that drop blank custom text and trim the rest.
 * Custom assignee text is resolved against the sprint's stewards through StewardService, which
 * fetches the remote sprint summary. A parameter name repeats once per selected value, so a filter
 * with two tags yields two "tag" params. Input filtering also adds an isConsumed flag unless
 * consumption is ALL.
 */
package org.talend.components.stewardship.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.http.configuration.Param;
import org.talend.components.stewardship.dataset.Assignee;
import org.talend.components.stewardship.dataset.BaseAssignee;
import org.talend.components.stewardship.dataset.Priority;
import org.talend.components.stewardship.dataset.State;
import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.components.stewardship.delete.DeleteRecordMetadata;
import org.talend.components.stewardship.source.Consumption;
import org.talend.components.stewardship.source.InputRecordMetadata;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service @Slf4j public class ParamService extends BaseService {

    @Service
    private StewardService stewardService;

    @Service
    private StewardshipI18n dsI18n;

    /**
     * Returns the steward id to filter on, or empty when there is none. Null and "any" mean no
     * filter. "No assignee" also yields empty; evaluateAssigneeParams handles that case itself
     * before calling this method. A custom value is trimmed and looked up among the sprint
     * stewards. Any other choice returns getValue() as is.
     */
    public Optional<String> evaluateAssignee(final StewardshipDataset dataset,
        final BaseAssignee assignee) {
        if (assignee == null || assignee.isAny()) {
            return Optional.empty();
        } else if (assignee.isNoAssignee()) {
            return Optional.empty();
        } else if (assignee.isCustom()) {
            final String custom = assignee.getCustom();
            // Blank custom text is skipped with no lookup and no warning.
            if (StringUtils.isNotBlank(custom)) {
                final String trimmedValue = custom.trim();
                final Optional<String> optional =
                    stewardService.evaluateStewardId(dataset, trimmedValue);
                if (optional.isPresent()) {
                    return optional;
                }
                // An unresolved custom assignee is only logged. Its filter is dropped and the
                // method returns empty instead of failing.
                log.warn(dsI18n.cantEvaluateAssignee(trimmedValue));
            }
            return Optional.empty();
        } else {
            return Optional.ofNullable(assignee.getValue());
        }
    }

    /**
     * Params are added in this order: assignees, tags, states, priorities, then isConsumed. Empty
     * lists add nothing. The four metadata lists must be non-null, since isEmpty is called on them
     * directly.
     */
    public List<Param> addInputFilters(final StewardshipDataset stewardDataset,
        final InputRecordMetadata metadata, final Consumption consumption) {
        final List<Param> result = new ArrayList<>();
        final List<Assignee> assignees = metadata.getAssignees();
        if (!assignees.isEmpty()) {
            result.addAll(evaluateAssigneeParams(stewardDataset, assignees));
        }
        final List<String> tags = metadata.getTags();
        if (!tags.isEmpty()) {
            result.addAll(evaluateTagParams(tags));
        }
        final List<State> states = metadata.getStates();
        if (!states.isEmpty()) {
            result.addAll(evaluateStateParams(states));
        }
        final List<Priority> priorities = metadata.getPriorities();
        if (!priorities.isEmpty()) {
            result.addAll(evaluatePriorityParams(priorities));
        }
        if (consumption != Consumption.ALL) {
            // CONSUMED gives isConsumed=true and any other non-ALL value gives isConsumed=false;
            // ALL adds no param at all.
            result.add(new Param("isConsumed", String.valueOf(consumption == Consumption.CONSUMED)));
        }
        return result;
    }

    /**
     * Null metadata yields an empty list. Here the order is states, assignees, priorities, tags,
     * which differs from the input filters.
     */
    public List<Param> addDeleteFilters(final StewardshipDataset stewardDataset,
        final DeleteRecordMetadata metadata) {
        final List<Param> result = new ArrayList<>();
        if (metadata == null) {
            return result;
        }
        final List<State> states = metadata.getStates();
        if (!states.isEmpty()) {
            result.addAll(evaluateStateParams(states));
        }
        final List<Assignee> assignees = metadata.getAssignees();
        if (!assignees.isEmpty()) {
            result.addAll(evaluateAssigneeParams(stewardDataset, assignees));
        }
        final List<Priority> priorities = metadata.getPriorities();
        if (!priorities.isEmpty()) {
            result.addAll(evaluatePriorityParams(priorities));
        }
        final List<String> tags = metadata.getTags();
        if (!tags.isEmpty()) {
            result.addAll(evaluateTagParams(tags));
        }
        return result;
    }

    /**
     * Blank or whitespace-only tags are dropped and the rest are trimmed, so " urgent " becomes
     * tag=urgent.
     */
    private List<Param> evaluateTagParams(final List<String> tags) {
        final List<Param> result = new ArrayList<>();
        for (String tag : tags) {
            if (StringUtils.isNotBlank(tag)) {
                result.add(new Param("tag", tag.trim()));
            }
        }
        return result;
    }

    /**
     * A custom priority adds its trimmed text, or nothing if that text is blank. A predefined
     * priority adds getValue().toString().
     */
    private List<Param> evaluatePriorityParams(final List<Priority> priorities) {
        final List<Param> result = new ArrayList<>();
        for (Priority priority : priorities) {
            if (priority.useCustom()) {
                if (StringUtils.isNotBlank(priority.getCustom())) {
                    result.add(newPriorityParam(priority.getCustom().trim()));
                }
            } else {
                result.add(newPriorityParam(priority.getValue().toString()));
            }
        }
        return result;
    }

    private static Param newPriorityParam(final String value) {
        return new Param("priority", value);
    }

    /**
     * Same rule as for priorities, but emitted under the workflowState name: trimmed custom text
     * if not blank, otherwise the predefined value's toString().
     */
    private List<Param> evaluateStateParams(final List<State> states) {
        final List<Param> result = new ArrayList<>();
        for (State state : states) {
            if (state.useCustom()) {
                if (StringUtils.isNotBlank(state.getCustom())) {
                    result.add(newStateParam(state.getCustom().trim()));
                }
            } else {
                result.add(newStateParam(state.getValue().toString()));
            }
        }
        return result;
    }

    private static Param newStateParam(final String value) {
        return new Param("workflowState", value);
    }

    /**
     * Any number of "no assignee" entries collapse into one unassigned=true param at the end. Each
     * other assignee that resolves adds a stewardAssigneeId param. For example, [no assignee,
     * predefined id A, no assignee] gives stewardAssigneeId=A, then unassigned=true.
     */
    private List<Param> evaluateAssigneeParams(final StewardshipDataset stewardDataset,
        final List<Assignee> assignees) {
        boolean unassigned = false;
        final List<Param> result = new ArrayList<>();
        for (Assignee assignee : assignees) {
            if (assignee.isNoAssignee()) {
                unassigned = true;
            } else {
                evaluateAssignee(stewardDataset, assignee).map(ParamService::newAssigneeParam)
                    .ifPresent(result::add);
            }
        }
        if (unassigned) {
            result.add(new Param("unassigned", "true"));
        }
        return result;
    }

    private static Param newAssigneeParam(final String value) {
        return new Param("stewardAssigneeId", value);
    }
}
