/*
 * Holds one selected rule as a serializable configuration object, a required rule name and an
 * optional description; Lombok supplies getters, chainable setters and both constructors.
 */
package org.talend.components.dataqualityrule.processor;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayout({ @GridLayout.Row({ "ruleName" }) })
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class RuleList implements Serializable {

    // Suggestions come from the "gussRuleList" action, which receives the datastore's ruleVersion
    // found four levels up.
    @Option
    @Documentation("The name of rule.")
    @Required
    @Suggestable(value = "gussRuleList", parameters = { "../../../../datastore/ruleVersion" })
    String ruleName;

    // Starts empty rather than null with the no-args constructor, and is left out of the grid
    // layout.
    @Option
    @Documentation("The description of rule.")
    String description = "";

}
