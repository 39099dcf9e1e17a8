package org.talend.components.dataqualityrule.migration;

import java.util.HashMap;
import java.util.Map;

import org.talend.components.dataqualityrule.service.DQRuleUtils;
import org.talend.sdk.component.api.component.MigrationHandler;

public class MultiRuleConfigurationMigrationHandler implements MigrationHandler {

    @Override
    public Map<String, String> migrate(int incomingVersion, Map<String, String> incomingData) {
        // Works on a copy, so the caller's incomingData is never modified.
        Map<String, String> result = new HashMap<>(incomingData);
        if (incomingVersion < 2) {
            return migrationRuleList(result, "configuration.dataset.configuration.");
        }
        // no migration needed
        return result;
    }

    /**
     * Mutates and returns the given map. Example: ruleList="abc", ruleName="R", ruleContents[0]
     * and [1] with a variable become ruleContents[i].ruleName="R", ruleContents[i].ruleId="abc",
     * and ruleList[0].ruleName="abc".
     */
    public Map<String, String> migrationRuleList(final Map<String, String> result, final String configPrefix) {
        // the old version has only one rule list.
        String ruleName = result.get(configPrefix + "selectRule.ruleName");
        // Read before the old key is removed below, so every content row keeps the id ("name(id)" gives id).
        String ruleId = DQRuleUtils.getRuleID(result.get(configPrefix + "selectRule.ruleList"));
        // keep the name not be null
        ruleName = ruleName == null ? "" : ruleName;
        String finalRuleName = ruleName;
        int index = 0;
        String variableName = result.get(configPrefix + "selectRule.ruleContents[" + index + "].ruleVariable");
        String firstVariableName = variableName;
        // Stops at the first missing index, so rows after a gap are left untouched.
        while (variableName != null) {
            result.put(configPrefix + "selectRule.ruleContents[" + index + "].ruleName", finalRuleName);
            result.put(configPrefix + "selectRule.ruleContents[" + index + "].ruleId", ruleId);
            index += 1;
            variableName = result.get(configPrefix + "selectRule.ruleContents[" + index + "].ruleVariable");
        }
        String oldKey = configPrefix + "selectRule.ruleList";
        // Rewritten only when there is a non-empty id and at least one mapped variable.
        if (result.get(oldKey) != null && !result.get(oldKey).isEmpty() && firstVariableName != null) {
            // ruleList changed from a string to a list of objects
            String newkey = oldKey + "[0].ruleName";
            result.put(newkey, result.get(oldKey));
            result.remove(oldKey);
            newkey = oldKey + "[0].ruleName_ElementParameterValueModel.TACOKIT_METADATE_LABEL";
            result.put(newkey, finalRuleName);
        }
        return result;
    }

}
