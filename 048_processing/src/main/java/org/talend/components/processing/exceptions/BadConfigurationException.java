/*
 * Unchecked exception for function configurations that cannot work, with static guards that throw
 * it. assertNotNull and assertNotEmpty build their message with String.format from a pattern and
 * arguments, and only when the check fails. assertNotBlank and assertFalse use the message as
 * given.
 */
package org.talend.components.processing.exceptions;

import java.util.Collection;

/**
 * A function configuration that cannot work (missing option, unknown field, ...).
 */
public class BadConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BadConfigurationException(final String message) {
        super(message);
    }

    public BadConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public static void assertNotNull(final Object value, final String format, final Object... args) {
        if (value == null) {
            throw new BadConfigurationException(String.format(format, args));
        }
    }

    public static void assertNotEmpty(final Collection<?> values, final String format, final Object... args) {
        if (values == null || values.isEmpty()) {
            throw new BadConfigurationException(String.format(format, args));
        }
    }

    /**
     * A value of only spaces counts as blank, because it is trimmed before the empty check.
     */
    public static void assertNotBlank(final String value, final String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new BadConfigurationException(message);
        }
    }

    /**
     * Throws when the condition is true, so callers pass the bad case, not the good one.
     */
    public static void assertFalse(final boolean condition, final String message) {
        if (condition) {
            throw new BadConfigurationException(message);
        }
    }
}
