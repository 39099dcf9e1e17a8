package org.talend.components.dataqualityrule.processor;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.dataqualityrule.service.DQRuleUtils;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.Hidden;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.ReadOnly;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@GridLayout({@GridLayout.Row("ruleList"), @GridLayout.Row("ruleContents"), @GridLayout.Row("ruleName")})
@Documentation("Handle rule content to execute.")
public class SelectRule implements Serializable {
    // Label of the chosen rule. The rule ID and the fallback name are parsed from it, and
    // suggestions depend on the datastore's rule version.
    @Option
    @ReadOnly
    @Required
    @Documentation("Which rule to be selected.")
    @Suggestable(value = "gussRuleList", parameters = {"../../../datastore/ruleVersion"})
    String ruleList = "";

    @Option
    @Required
    @Documentation("Mapping the variable and input column.")
    private List<RuleContent> ruleContents;

    @Option
    @ReadOnly
    @Hidden
    @Documentation("The name of selected rule.")
    String ruleName = "";

    public String getRuleID() {
        return DQRuleUtils.getRuleID(ruleList);
    }

    // A stored ruleName takes precedence; an empty one falls back to parsing ruleList.
    public String getRuleName() {
        if (StringUtils.isNotEmpty(ruleName)) {
            return ruleName;
        }
        return DQRuleUtils.getRuleName(ruleList);
    }

}
