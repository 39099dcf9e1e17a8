// Stand-in for the component framework's ComponentException: only the members the connectors call.
package org.talend.sdk.component.api.exception;

/** Error raised by a component, telling whether the user or the backend caused it. */
public class ComponentException extends RuntimeException {

    public enum ErrorOrigin {
        USER,
        BACKEND,
        UNKNOWN
    }

    private final ErrorOrigin errorOrigin;

    public ComponentException(final ErrorOrigin errorOrigin, final String message, final Throwable cause) {
        super(message, cause);
        this.errorOrigin = errorOrigin == null ? ErrorOrigin.UNKNOWN : errorOrigin;
    }

    public ComponentException(final ErrorOrigin errorOrigin, final String message) {
        this(errorOrigin, message, null);
    }

    public ComponentException(final String message, final Throwable cause) {
        this(ErrorOrigin.UNKNOWN, message, cause);
    }

    public ComponentException(final String message) {
        this(ErrorOrigin.UNKNOWN, message, null);
    }

    public ComponentException(final Throwable cause) {
        this(ErrorOrigin.UNKNOWN, cause == null ? null : cause.toString(), cause);
    }

    public ErrorOrigin getErrorOrigin() {
        return errorOrigin;
    }
}
