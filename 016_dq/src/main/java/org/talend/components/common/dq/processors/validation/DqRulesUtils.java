/*
 * Bridges Avro schemas and the rule runtime. It turns a rule execution result into an integer
 * quality code, where -2 marks "no usable result" and makes
 * RecordQualityInfo.computeQualityForField report the field as invalid. It also builds DataType
 * descriptions for top-level logical date and time fields, so rule evaluation knows how their raw
 * numbers encode values.
 */
package org.talend.components.common.dq.processors.validation;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.talend.daikon.avro.AvroUtils;
import org.talend.trr.runtime.converter.ValueFormat;
import org.talend.trr.runtime.converter.ValueType;
import org.talend.trr.runtime.model.DataType;
import org.talend.trr.runtime.validation.ValidationResult;
import org.talend.trr.runtime.validation.ValidationRuleExecutionResult;

public class DqRulesUtils {

    /**
     * Converts the {@link ValidationRuleExecutionResult} object into a quality number
     * 
     * @param vrer the rule execution result to convert.
     * @return 1 if valid, -1 if invalid, 0 if not applicable, -2 otherwise.
     */
    public static int dqValidationRuleExecutionResultToQuality(ValidationRuleExecutionResult vrer) {
        // Only the first result is read, and an empty result list gets the same -2 code as a
        // non-executable rule.
        if (vrer.getResults().isEmpty())
            return -2;
        switch ((ValidationResult) vrer.getResults().get(0)) {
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
     * Scans top-level fields only, unwrapping nullable unions before the logical-date check. The
     * selected fields are keyed by name. A selected field whose logical type is not one of the
     * three handled in mapToDataType makes the whole call throw.
     */
    public static Map<String, DataType> extractDataTypes(Schema schema) {
        return schema //
                .getFields() //
                .stream() //
                .filter(field -> org.talend.components.common.dq.util.AvroUtil //
                        .isLogicalDate(AvroUtils.unwrapIfNullable(field.schema()))) //
                .collect(Collectors.toMap( //
                        Schema.Field::name, //
                        DqRulesUtils::extractLogicalTypeAsDataType //
                ));
    }

    private static DataType extractLogicalTypeAsDataType(Schema.Field field) {
        return mapToDataType(LogicalTypes //
                .fromSchemaIgnoreInvalid(AvroUtils.unwrapIfNullable(field.schema())) //
                .getName());
    }

    /**
     * Pairs each logical type name with a value type and the numeric encoding of its raw value.
     * For example, "date" becomes DATE stored as days since epoch, and "timestamp-millis" becomes
     * TIMESTAMP stored as milliseconds since epoch.
     */
    private static DataType mapToDataType(String logicalType) {
        switch (Objects.requireNonNull(logicalType, "Input logical type should not be null")) {
        case "date":
            return new DataType(ValueType.DATE.name()) //
                    .formats(Collections.singletonList(ValueFormat.DAYS_SINCE_EPOCH));
        case "timestamp-millis":
            return new DataType(ValueType.TIMESTAMP.name()) //
                    .formats(Collections.singletonList(ValueFormat.MILLIS_SINCE_EPOCH));
        case "time-millis":
            // time-millis pairs with a milliseconds-since-day-start format.
            return new DataType(ValueType.TIME.name()) //
                    .formats(Collections.singletonList(ValueFormat.MILLIS_SINCE_DAYS_START));
        default:
            throw new IllegalArgumentException("Unknown LogicalType: " + logicalType);
        }
    }
}
