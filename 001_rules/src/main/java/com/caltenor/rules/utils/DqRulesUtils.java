package com.caltenor.rules.utils;

import com.caltenor.rules.DQDataUtils;
import com.caltenor.rules.validation.ValidationConfiguration.FieldDefinition;
import com.caltenor.rules.validation.ValidationConfiguration.TargetFields;
import com.caltenor.rules.validation.ValidationRuleProcessingResult;
import com.caltenor.rules.validation.ValidationWithMapping;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DqRulesUtils {

    /**
     * Converts the first validation result of a rule execution into a quality value.
     *
     * @param executionResult The Rule result to convert to Quality Event
     * @return
     *         0   if the data is not applicable to the rule.
     *         1   if the data is valid.
     *         -1  if the data is invalid.
     *         -2  if there is no result or the data cannot be validated.
     */
    public static int dqValidationRuleExecutionResultToQuality(ValidationRuleProcessingResult executionResult) {
        // An empty result list maps to -2, the same as "cannot be validated".
        if (executionResult.getResults().isEmpty()) {
            return -2;
        }
        // Only the first result is considered, and it must be a ValidationWithMapping or the cast
        // throws ClassCastException.
        switch (((ValidationWithMapping) executionResult.getResults().get(0)).getValidationResult()) {
            case VALID:
                return 1;
            case INVALID:
                return -1;
            case NOT_APPLICABLE:
                return 0;
            case NOT_EXECUTABLE:
            case NO_RESULT:
            default:
                return -2;
        }
    }

    /**
     * Validate the record against the TargetFields types.
     * The record is updated in place: missing fields become "", "number" fields are converted to Double when possible,
     * "text" fields are converted to String.
     *
     * @param record the register field - value
     * @param targetFields the rule def fields
     * @param zone the zone of "date" values given as text without one
     */
    public static void validateFieldsType(Map<String, Object> record, TargetFields targetFields, ZoneId zone) {
        // Fields from if, then and else are merged; a field listed in several lists is processed
        // once per listing.
        List<FieldDefinition> allFieldDefs = new ArrayList<>();
        allFieldDefs.addAll((targetFields.ifConditionFields() != null) ? targetFields.ifConditionFields() : Collections.emptyList());
        allFieldDefs.addAll((targetFields.thenConditionFields() != null) ? targetFields.thenConditionFields() : Collections.emptyList());
        allFieldDefs.addAll((targetFields.elseConditionFields() != null) ? targetFields.elseConditionFields() : Collections.emptyList());

        for (FieldDefinition fd : allFieldDefs) {
            String fieldName = fd.field();
            String declaredType = fd.type();

            // Definitions without a name or type are skipped, leaving the record unchanged for
            // them.
            if (fieldName == null || declaredType == null) {
                log.warn("Field name or type is null for FieldDefinition: {}", fd);
                continue;
            }
            Object value = record.get(fieldName);
            // Missing values become "" whatever the declared type, so CEL sees an empty string
            // rather than an unbound variable.
            if (value == null) {
                if (declaredType.equals("number")) {
                    record.put(fieldName,"");
                }else{
                    record.put(fieldName,"");
                }
                continue;
            }

            // Type matching ignores case; for example "Number" is treated as "number".
            switch (declaredType.toLowerCase()) {
                case "number":
                    try {
                        // An empty string stays "" instead of being parsed. Unparseable text also
                        // stays unchanged, because parseDouble returns the original value rather
                        // than throwing; for example "12.5" becomes 12.5 while "abc" remains
                        // "abc".
                        record.put(fieldName, "".equals(value)? value : parseDouble(value));
                    } catch (NumberFormatException e) {
                        log.warn("Cannot parse String '{}' to a number. Original error: {}", value, e.getMessage());
                        // Keep the original value
                    }
                    break;
                case "text":
                    // Any value, such as the number 3.0, is stored as its string form "3.0".
                    record.put(fieldName, value.toString());
                    break;
                case "generic":
                    record.put(fieldName, value);
                    break;
                case "boolean":
                    record.put(fieldName, value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim()));
                    break;
                case "date":
                    // CEL compares dates as timestamps; "" and unreadable text stay as they are.
                    record.put(fieldName, "".equals(value) ? value : DQDataUtils.toCelTimestamp(value, zone));
                    break;
                default:
                    log.warn("Unrecognized type for '{}': {}", fieldName, declaredType);
                    break;
            }
        }
    }

    /**
     * Convert the value if possible to Double
     * @param value Number to convert (if applies)
     * @return a Double, "" for null, or the original object
     */
    private static Object parseDouble(Object value) {
        if (value == null) {
            return "";
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
