/*
 * Mutable holder for a rule's if, then and else condition expression strings.
 */
package com.caltenor.rules.validation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@AllArgsConstructor
@Data
@ToString
public class RuleDefinition {

    String ifCondition;
    String thenCondition;
    String elseCondition;

}
