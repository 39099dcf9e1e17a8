/*
 * Carries the rule selection with its variable-to-column mapping and the time zone used for dates.
 */
package org.talend.components.dataqualityrule.processor;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Proposable;
import org.talend.sdk.component.api.configuration.action.Updatable;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Chained setters let callers set both fields in one expression.
 */
@Getter
@Setter
@Accessors(chain = true)
@GridLayout({@GridLayout.Row({"selectRule"}), @GridLayout.Row({"zoneId"})})
@Documentation("The configuration of dataquality rule detail.")
public class DQRuleConfiguration implements Serializable {
    // Rebuilt by the updateMeTable action after the rule list changes, reading this selection and
    // the rule version of the sibling datastore.
    @Option
    @Documentation("Update table.")
    @Updatable(value = "updateMeTable", after = "ruleList",
            parameters = {".", "../../datastore/ruleVersion"})
    private SelectRule selectRule = new SelectRule();

    // Zone of the date values given as text without one.
    @Option
    @Documentation("Time zone of the dates.")
    @Proposable("zoneIdList")
    private String zoneId = "UTC";

}
