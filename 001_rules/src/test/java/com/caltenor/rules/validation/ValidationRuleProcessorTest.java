/*
 * Runs validation rules over single records through ValidationRuleProcessor and checks each rule's
 * verdict. The cases cover if/then/else branches, text read by declared field type, missing
 * branches, failing expressions and dates read in a UTC offset. Each run executes its one record
 * and calls end before reading results.
 */
package com.caltenor.rules.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.caltenor.rules.validation.ValidationConfiguration.FieldDefinition;
import com.caltenor.rules.validation.ValidationConfiguration.Rule;
import com.caltenor.rules.validation.ValidationConfiguration.RuleDefinition;
import com.caltenor.rules.validation.ValidationConfiguration.TargetFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValidationRuleProcessorTest {

    /**
     * Builds a CEL rule whose id is also its name, with the same field list given as all three
     * target-field groups.
     */
    private static Rule rule(final String id, final String ifCondition, final String thenCondition, final String elseCondition,
            final FieldDefinition... fields) {
        final List<FieldDefinition> used = List.of(fields);
        return new Rule(id, id, "CEL", new RuleDefinition(ifCondition, thenCondition, elseCondition),
                new TargetFields(used, used, used));
    }

    private static List<ValidationResult> run(final String utcOffset, final Map<String, Object> record, final Rule... rules) {
        final ValidationRuleProcessor processor = new ValidationRuleProcessor(null, List.of(rules), null, utcOffset);
        // Map.of gives an immutable map, so the record goes in as a HashMap copy; end is called
        // after this one record and before the results are read.
        processor.execute(new HashMap<>(record));
        processor.end();
        // Gives one aggregated verdict per rule, in the order the rules were given.
        return processor.getResults().stream().map(ValidationRuleProcessingResult::aggregateResults).toList();
    }

    @Test
    void branchesAndFieldTypes() {
        final FieldDefinition age = new FieldDefinition("age", "number");
        final Rule adult = rule("adult", "!isEmpty(age)", "age >= 18.0", "false", age);
        // text numbers are compared as numbers; the else branch runs when the if condition is false
        assertEquals(List.of(ValidationResult.VALID), run(null, Map.of("age", "42"), adult));
        // 12 passes the if condition but fails age >= 18.0, so the result is INVALID; with no age
        // at all the if fails, and the else condition false also gives INVALID.
        assertEquals(List.of(ValidationResult.INVALID), run(null, Map.of("age", 12), adult));
        assertEquals(List.of(ValidationResult.INVALID), run(null, Map.of(), adult));
        // no else condition: not applicable; an expression that does not compile: not executable
        assertEquals(List.of(ValidationResult.NOT_APPLICABLE, ValidationResult.NOT_EXECUTABLE),
                run(null, Map.of("age", ""), rule("a", "!isEmpty(age)", "age > 1.0", null, age), rule("b", null, "age >", null, age)));
        // a value that is no number makes the evaluation fail
        assertEquals(List.of(ValidationResult.NOT_EXECUTABLE), run(null, Map.of("age", "old"), adult));
        // With no if condition the then condition alone decides; the text "TRUE" of a boolean
        // field reads as true.
        assertEquals(List.of(ValidationResult.VALID), run(null, Map.of("ok", "TRUE"),
                rule("flag", null, "ok", null, new FieldDefinition("ok", "boolean"))));
    }

    @Test
    void aMissingBranchAddsOneEntryPerRecord() {
        final FieldDefinition age = new FieldDefinition("age", "number");
        // the first rule has no then condition, the second no else condition
        final ValidationRuleProcessor processor = new ValidationRuleProcessor(null,
                List.of(rule("t", "!isEmpty(age)", null, "false", age), rule("e", "isEmpty(age)", "false", null, age)), null, null);
        // For age 42, rule t takes its missing then branch and rule e its missing else branch;
        // each gives exactly one NOT_APPLICABLE entry.
        processor.execute(new HashMap<>(Map.of("age", "42")));
        processor.end();
        assertEquals(List.of(List.of(ValidationResult.NOT_APPLICABLE), List.of(ValidationResult.NOT_APPLICABLE)),
                processor.getResults().stream()
                        .map(result -> result.getResults().stream().map(ValidationWithMapping::getValidationResult).toList())
                        .toList());
    }

    @Test
    void datesWithoutZoneAreReadInTheGivenOffset() {
        final Rule morning = rule("d", null, "d < timestamp('2024-05-01T09:00:00Z')", null, new FieldDefinition("d", "date"));
        // 10:30 read at UTC+02:00 is 08:30Z, before 09:00Z, so the result is VALID; read at UTC it
        // is 10:30Z, after 09:00Z, so the result is INVALID.
        assertEquals(List.of(ValidationResult.VALID), run("UTC+02:00", Map.of("d", "2024-05-01 10:30:00"), morning));
        assertEquals(List.of(ValidationResult.INVALID), run("UTC", Map.of("d", "2024-05-01 10:30:00"), morning));
    }
}
