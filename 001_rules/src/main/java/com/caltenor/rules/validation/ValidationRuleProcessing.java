/*
 * Validates records one at a time against a single if/then/else rule written as CEL expressions.
 * The constructor compiles the three condition trees once and records any compile failure instead
 * of throwing. Each execute call passes the record to DqRulesUtils.validateFieldsType and
 * evaluates the if tree. It then evaluates the then or else tree and turns its boolean into one
 * ValidationWithMapping. Outcomes build up in one result object shared across calls until the
 * caller reads them through getResults.
 */
package com.caltenor.rules.validation;

import com.caltenor.rules.CelRuleProcessing;
import com.caltenor.rules.utils.DqRulesUtils;
import com.caltenor.rules.validation.ValidationConfiguration.FieldDefinition;
import com.caltenor.rules.validation.ValidationConfiguration.Rule;

import dev.cel.common.CelAbstractSyntaxTree;
import dev.cel.runtime.CelEvaluationException;
import dev.cel.runtime.CelRuntime;

import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ValidationRuleProcessing extends CelRuleProcessing<ValidationRuleProcessingResult> {

  private final CelAbstractSyntaxTree ifExpr;
  private final CelAbstractSyntaxTree thenExpr;
  private final CelAbstractSyntaxTree elseExpr;
  /**
   * Set only by compileExpressionSafely during construction and never reset, so one bad expression
   * makes every later execute call report NOT_EXECUTABLE.
   */
  private boolean compilationFailed;
  /**
   * Kept for the life of this instance; each execute call that gets past the type check appends to
   * it rather than replacing earlier entries.
   */
  private final ValidationRuleProcessingResult executionResult = new ValidationRuleProcessingResult();

  /**
   * Zone in which date values without one (text) are read.
   */
  private final ZoneId zone;

  public ValidationRuleProcessing(Rule rule) {
    this(rule, ZoneId.of("UTC"));
  }

  public ValidationRuleProcessing(Rule rule, ZoneId zone) {
    super(rule);
    this.zone = zone;

    Objects.requireNonNull(rule, "Rule must not be null");
    Objects.requireNonNull(rule.ruleId(), "Rule Id must not be null");
    Objects.requireNonNull(rule.ruleMappingId(), "Rule Mapping Id must not be null");
    Objects.requireNonNull(rule.ruleDefinition(), "RuleDefinition must not be null");
    Objects.requireNonNull(rule.targetFields(), "TargetFields must not be null");

    // Each condition compiles independently, so a failure in the if tree still lets the then and
    // else trees compile; each tree gets the field names listed for its own condition.
    this.ifExpr = compileExpressionSafely(rule.ruleDefinition().ifCondition(),
        getFields(rule.targetFields().ifConditionFields()));
    this.thenExpr = compileExpressionSafely(rule.ruleDefinition().thenCondition(),
        getFields(rule.targetFields().thenConditionFields()));
    this.elseExpr = compileExpressionSafely(rule.ruleDefinition().elseCondition(),
        getFields(rule.targetFields().elseConditionFields()));
  }

  @Override
  public boolean execute(Map<String, Object> record) {
    // A failed compile is reported per record rather than at construction, and false tells the
    // caller this rule did not run.
    if (compilationFailed) {
      addResultNotExecutable();
      return false;
    }

    // Called before the try block, so anything it throws reaches the caller instead of being
    // recorded as NOT_EXECUTABLE.
    DqRulesUtils.validateFieldsType(record, rule.targetFields(), zone);

    try {
      Boolean ifResult = evaluateBoolean(ifExpr, record);

      // evaluateBoolean gives null for a missing if tree, so a rule with no if condition takes the
      // then branch; only an explicit false selects else.
      if (ifResult == null
          || Boolean.TRUE.equals(ifResult)) {
        return processThenCondition(record);
      } else {
        return processElseCondition(record);
      }
    } catch (Exception e) {
      addResultNotExecutable();
      log.warn("Cannot execute rule over the dataset for reason: {}", e.getMessage());
      return false;
    }
  }

  private boolean processThenCondition(Map<String, Object> record) throws CelEvaluationException {
    // With no then tree the record counts as NOT_APPLICABLE but still returns true, since nothing
    // failed.
    if (thenExpr == null) {
      addResultNotApplicable();
      return true;
    }

    addResultBasedOnEvaluation(
        evaluateBoolean(thenExpr, record),
        getFields(rule.targetFields().thenConditionFields()));

    return true;
  }

  private boolean processElseCondition(Map<String, Object> record) throws CelEvaluationException {
    if (elseExpr == null) {
      addResultNotApplicable();
      return true;
    }

    addResultBasedOnEvaluation(
        evaluateBoolean(elseExpr, record),
        getFields(rule.targetFields().elseConditionFields()));

    return true;
  }

  @Override
  public ValidationRuleProcessingResult getResults() {
    return executionResult;
  }

  private void addResultNotApplicable() {
    // The field list depends on whether the rule defines a then condition at all, not on which
    // branch ran; a rule with only an else condition reports its else fields.
    executionResult
        .addResult(new ValidationWithMapping(ValidationResult.NOT_APPLICABLE,
            rule.ruleDefinition().thenCondition() != null
                ? getFields(rule.targetFields().thenConditionFields())
                : getFields(rule.targetFields().elseConditionFields()),
            rule.ruleMappingId())
        );
  }

  private void addResultNotExecutable() {
    executionResult
        .addResult(new ValidationWithMapping(ValidationResult.NOT_EXECUTABLE,
            rule.ruleDefinition().thenCondition() != null
                ? getFields(rule.targetFields().thenConditionFields())
                : getFields(rule.targetFields().elseConditionFields()),
            rule.ruleMappingId())
        );
  }

  private void addResultBasedOnEvaluation(Boolean result, List<String> fieldsName) {
    // Maps null to NOT_APPLICABLE, true to VALID and false to INVALID.
    ValidationResult validationResult =
        result == null ? ValidationResult.NOT_APPLICABLE :
            result ? ValidationResult.VALID
                : ValidationResult.INVALID;

    executionResult
        .addResult(new ValidationWithMapping(validationResult, fieldsName, rule.ruleMappingId()));
  }

  private Boolean evaluateBoolean(CelAbstractSyntaxTree expression, Map<String, Object> record)
      throws CelEvaluationException {
    if (expression == null) {
      return null;
    }

    try {
      // A program is built from the stored tree on each evaluation, and the record map supplies
      // the values of the expression's variables.
      CelRuntime.Program program = celRuntime.createProgram(expression);
      Object result = program.eval(record);

      // A non-boolean result, such as a string or number, is rejected here and rewrapped by the
      // catch below along with any runtime error, so callers only see CelEvaluationException.
      if (!(result instanceof Boolean)) {
        throw new IllegalArgumentException("CEL expression did not evaluate to a boolean: " + result);
      }

      return (Boolean) result;
    } catch (Exception e) {
      throw new CelEvaluationException("Error evaluating CEL expression, reason {}", e);
    }
  }

  private CelAbstractSyntaxTree compileExpressionSafely(
      String expression,
      List<String> fields) {

    try {
      return compileExpression(expression, fields);
    } catch (Exception e) {
      // Turns any exception into a null tree plus the failure flag, so a bad expression never
      // makes the constructor throw.
      this.compilationFailed = true;
      return null;
    }
  }

  private List<String> getFields(List<FieldDefinition> fields) {
    // A null field list is treated as empty, giving an empty name list instead of a
    // NullPointerException.
    return Optional
        .ofNullable(fields)
        .orElse(Collections.emptyList())
        .stream()
        .map(FieldDefinition::field)
        .collect(Collectors.toList());
  }
}
