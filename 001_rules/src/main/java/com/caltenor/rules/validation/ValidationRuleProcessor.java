package com.caltenor.rules.validation;

import com.caltenor.rules.RuleProcessor;
import com.caltenor.rules.validation.ValidationConfiguration.Rule;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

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

  /**
   * @param validationSchema name of the schema the rules validate (may be null)
   * @param semanticSnapshot the semantic types the rules refer to (may be null); no rule function reads them yet
   * @param utcOffset zone of the date values given as text without one, e.g. "UTC+02:00"; blank for UTC
   */
  public ValidationRuleProcessor(String validationSchema, List<Rule> rules, DictionarySnapshot semanticSnapshot,
      String utcOffset) {
    ZoneId zone = ZoneId.of(StringUtils.isBlank(utcOffset) ? "UTC" : utcOffset);
    this.executions = rules.stream().map(rule -> new ValidationRuleProcessing(rule, zone))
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
