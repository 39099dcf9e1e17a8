/*
 * Plain data holder pairing rule identifiers and language with its conditions and target fields.
 */
package com.caltenor.rules.validation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@AllArgsConstructor
@Data
@ToString
public class Rule {

    String ruleId;
    String ruleMappingId;
    String ruleLanguage;
    RuleDefinition ruleDefinition;
    TargetFields targetFields;
}
