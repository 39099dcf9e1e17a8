/*
 * Collects the outcomes of one rule over many records and folds them into one verdict, where
 * INVALID outranks NOT_EXECUTABLE, which outranks NOT_APPLICABLE, which outranks VALID.
 */
package com.caltenor.rules.validation;

import com.caltenor.rules.RuleProcessingResult;

import java.util.ArrayList;
import java.util.List;

public class ValidationRuleProcessingResult implements
    RuleProcessingResult<ValidationWithMapping> {

  private final List<ValidationWithMapping> results = new ArrayList<>();

  public void addResult(ValidationWithMapping result) {
    results.add(result);
  }

  @Override
  public List<ValidationWithMapping> getResults() {
    // Returns the live list, so later addResult or init calls show up in it.
    return results;
  }

  public ValidationResult aggregateResults() {
    if (results.isEmpty()) {
      return ValidationResult.NO_RESULT;
    } else if (results.stream()
        .anyMatch(validationWithMapping ->
            validationWithMapping.getValidationResult() == ValidationResult.INVALID)) {
      return ValidationResult.INVALID;
    } else if (results.stream()
        .anyMatch(validationWithMapping ->
            validationWithMapping.getValidationResult() == ValidationResult.NOT_EXECUTABLE)) {
      return ValidationResult.NOT_EXECUTABLE;
    } else if (results.stream()
        .allMatch(validationWithMapping ->
            validationWithMapping.getValidationResult()
                == ValidationResult.NOT_APPLICABLE)) {
      // Requires every entry to be NOT_APPLICABLE; a single VALID among them, as in
      // [NOT_APPLICABLE, VALID], gives VALID.
      return ValidationResult.NOT_APPLICABLE;
    } else {
      return ValidationResult.VALID;// None are INVALID or NOT_EXECUTABLE
    }
  }

  public void init() {
    // Empties the list in place, so the same object can collect a fresh run.
    results.clear();
  }

}
