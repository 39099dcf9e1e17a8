/*
 * Option pair for a record's assignee: a value picked from suggestions, and a free-text custom
 * entry that is shown only when the value is the custom marker. Its setters are chained and return
 * this.
 */
package org.talend.components.stewardship.dataset;

import static org.talend.components.stewardship.common.StewardshipConstants.UIs.CUSTOM_ASSIGNEE_VALUE;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@GridLayout(@GridLayout.Row({ "value", "custom" }))
public final class Assignee implements BaseAssignee {
    // The relative path ../../../dataset passes the enclosing dataset to the ListAssignees
    // suggestion action.
    @Option
    @Suggestable(value = "ListAssignees", parameters = { "../../../dataset" })
    @Documentation("Assignee for the record.")
    private String value;

    // This is read through BaseAssignee.isCustom, which compares value with the same marker.
    @Option
    @ActiveIf(target = "value", value = CUSTOM_ASSIGNEE_VALUE)
    @Documentation("Custom assignee for the record.")
    private String custom;

}
