// Stand-in for the maker's ValidationResult: a status (OK, WARNING, ERROR) with a message.
package org.talend.daikon.properties;

import java.io.Serializable;

public class ValidationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Result {
        OK,
        WARNING,
        ERROR
    }

    public static final ValidationResult OK = new ValidationResult(Result.OK, null);

    private final Result status;

    private final String message;

    public ValidationResult(final Result status, final String message) {
        this.status = status;
        this.message = message;
    }

    public Result getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return status + (message == null ? "" : ": " + message);
    }
}
