/*
 * Five validation outcomes; toString returns each one's short label, so NOT_APPLICABLE prints as
 * "NA" rather than its name.
 */
package com.caltenor.rules.validation;

public enum ValidationResult {

    INVALID("Invalid"),
    VALID("Valid"),
    NOT_APPLICABLE("NA"),
    NOT_EXECUTABLE("NE"),
    NO_RESULT("NR");

    private final String value;

    ValidationResult(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
