package com.caltenor.rules.validation;

import com.caltenor.rules.RuleProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ValidationRuleProcessor extends
    RuleProcessor<ValidationRuleProcessing, ValidationRuleProcessingResult,
        ValidationResult> {

  private final List<ValidationRuleProcessingResult> results = new ArrayList<>();

  /**
   * One processing instance is created per rule, and each compiles its expressions here, so
   * compilation failures are found at construction time.
   */
  public ValidationRuleProcessor(List<Rule> rules) {
    this.executions = rules.stream().map(ValidationRuleProcessing::new)
        .collect(Collectors.toList());
  }

  @Override
  public boolean execute(Map<String, Object> data) {
    return super.execute(data);
  }

  @Override
  public void end() {
    // Each call appends every rule's result again; calling this more than once adds duplicate
    // entries.
    executions.forEach(execution -> results.add(execution.getResults()));
  }

  @Override
  public List<ValidationRuleProcessingResult> getResults() {
    return results;
  }

}
