package org.talend.components.dataqualityrule.processor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.dataqualityrule.service.DQRuleUtils;
import org.talend.sdk.component.api.configuration.Option;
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
    // The chosen rules; each entry's name holds the rule ID (or a "name(id)" label), suggested
    // from the datastore's rule version.
    @Option
    @Required
    @Documentation("Which rules to be selected.")
    List<RuleList> ruleList = new ArrayList<>();

    @Option
    @Required
    @Documentation("Mapping the variable and input column.")
    private List<RuleContent> ruleContents;

    @Option
    @ReadOnly
    @Hidden
    @Documentation("The name of selected rule.")
    String ruleName = "";

    public List<String> getRuleIDList() {
        return DQRuleUtils.getRuleID(ruleList);
    }

    // A stored ruleName takes precedence; an empty one falls back to parsing each ruleList entry.
    public String getRuleName() {
        if (StringUtils.isNotEmpty(ruleName) || ruleList == null) {
            return ruleName;
        }
        return ruleList.stream().map(RuleList::getRuleName).map(DQRuleUtils::getRuleName).collect(Collectors.joining(","));
    }

}
