/*
 * Holds per-column validation results and renders them as a JSON report. isValid answers false as
 * soon as any column carries at least one violation. toString builds an ExecutionResult object
 * holding a Status of Valid or Invalid and a Validations list, one entry for each column that has
 * a violations array, with each violation's fields stored under the constant key names.
 */
package org.talend.components.json.validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * ExecutionResult.
 */
@Documentation("ExecutionResult.")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExecutionResult implements Serializable {

    private static final long serialVersionUID = -1965290180131259124L;

    public static final String EXECUTION_RESULT = "ExecutionResult";

    public static final String STATUS = "Status";

    public static final String VALID = "Valid";

    public static final String INVALID = "Invalid";

    public static final String VALIDATIONS = "Validations";

    public static final String COLUMN_NAME = "ColumnName";

    public static final String SCHEMA_URI = "SchemaURI";

    public static final String VIOLATIONS = "Violations";

    public static final String SCHEMA_LOCATION = "SchemaLocation";

    public static final String ERROR_TYPE = "ErrorType";

    public static final String ERROR_CODE = "ErrorCode";

    public static final String ERROR_MESSAGE = "ErrorMessage";

    public static final String ELEMENT_LOCATION = "ElementLocation";

    public static final String ELEMENT_VALUE = "ElementValue";

    /**
     * Transient, so Java serialization drops it: a deserialized instance has null here, reports
     * itself valid and prints an empty Validations list.
     */
    transient private ColumnValidation[] columnValidations;

    @Override
    public String toString() {
        JSONObject jsonRoot = new JSONObject();
        JSONObject jsonParent = new JSONObject();
        // Status follows isValid, so it is Invalid only when some column has a non-empty
        // violations array.
        jsonParent.put(STATUS, isValid() ? VALID : INVALID);
        List<JSONObject> columnValidationsList = new ArrayList<>();

        if (columnValidations != null) {
            for (ColumnValidation columnValidation : columnValidations) {
                // Null columns and columns with a null violations array are skipped, but a column
                // with an empty array is still listed, with an empty Violations list.
                if (columnValidation != null && columnValidation.getViolations() != null) {
                    JSONObject json = new JSONObject();
                    json.put(COLUMN_NAME, columnValidation.getColumnName());
                    json.put(SCHEMA_URI, columnValidation.getSchemaURI());
                    JSONArray violationArray = new JSONArray();

                    for (Violation violation : columnValidation.getViolations()) {
                        JSONObject json2 = new JSONObject();
                        json2.put(SCHEMA_LOCATION, violation.getSchemaLocation());
                        json2.put(ERROR_TYPE, violation.getErrorType());
                        json2.put(ERROR_CODE, violation.getErrorCode());
                        json2.put(ERROR_MESSAGE, violation.getErrorMessage());
                        // Null fields are left out of the entry, because org.json's put removes a
                        // key whose value is null.
                        json2.put(ELEMENT_VALUE, violation.getElementValue());
                        json2.put(ELEMENT_LOCATION, violation.getElementLocation());
                        violationArray.put(json2);
                    }

                    // toList turns the array into plain lists and maps, which put wraps back into
                    // a JSON array.
                    json.put(VIOLATIONS, violationArray.toList());
                    columnValidationsList.add(json);
                }
            }
        }

        // An empty list still writes an empty Validations array instead of omitting the key.
        jsonParent.put(VALIDATIONS, columnValidationsList);
        jsonRoot.put(EXECUTION_RESULT, jsonParent);
        return jsonRoot.toString();
    }

    public boolean isValid() {
        // Having no columns at all counts as valid.
        if (columnValidations == null || columnValidations.length == 0) {
            return true;
        }
        for (ColumnValidation columnValidation : columnValidations) {
            // Example: columns with 0 and 2 violations return false at the second column; null
            // entries and null arrays count as having no violations.
            if (columnValidation != null && columnValidation.getViolations() != null && columnValidation.getViolations().length > 0) {
                return false;
            }
        }
        return true;
    }
}
