package com.caltenor.rules.validation;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ValidationConfiguration {

    private String validationSchema;

    private boolean onlyAggregatedResults;

    private List<Rule> rules;

    /**
     * One rule: its identifiers, language, if/then/else conditions and the typed fields each condition reads.
     */
    public record Rule(String ruleId, String ruleMappingId, String ruleLanguage, RuleDefinition ruleDefinition,
            TargetFields targetFields) {
    }

    public record RuleDefinition(String ifCondition, String thenCondition, String elseCondition) {
    }

    public record TargetFields(List<FieldDefinition> ifConditionFields, List<FieldDefinition> thenConditionFields,
            List<FieldDefinition> elseConditionFields) {
    }

    /**
     * A field a condition reads and its declared type: "number", "text", "generic", "boolean" or "date".
     */
    public record FieldDefinition(String field, String type) {
    }

}
