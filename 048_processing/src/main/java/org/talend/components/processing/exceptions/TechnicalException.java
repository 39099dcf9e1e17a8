/*
 * Unchecked exception for failures of the runtime rather than of the configuration, with two
 * guards. assertNotNull formats its message only when the value is null, and assertTrue throws
 * when the condition is false.
 */
package org.talend.components.processing.exceptions;

/**
 * A failure of the runtime itself rather than of the configuration.
 */
public class TechnicalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TechnicalException(final String message) {
        super(message);
    }

    public TechnicalException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public static void assertNotNull(final Object value, final String format, final Object... args) {
        if (value == null) {
            throw new TechnicalException(String.format(format, args));
        }
    }

    public static void assertTrue(final boolean condition, final String message) {
        if (!condition) {
            throw new TechnicalException(message);
        }
    }
}
