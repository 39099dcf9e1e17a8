package org.talend.components.standardizedate.configuration;

/**
 * Controls how strictly a Date Column value's calendar fields (e.g. day-of-month) are resolved,
 * mirroring {@link java.time.format.ResolverStyle}: {@code STRICT} (e.g. "2024-02-30" is rejected
 * as unparseable even if the pattern shape itself matches), {@code SMART} (resolves such values
 * using sensible defaults) and {@code LENIENT} (resolves them as leniently as possible).
 */
public enum ResolverStyleOption {
    /**
     * Rejects calendar-impossible values such as "2024-02-30" even when the pattern shape matches.
     */
    STRICT,
    /**
     * Resolves out-of-range fields using sensible defaults.
     */
    SMART,
    /**
     * Resolves fields as leniently as possible.
     */
    LENIENT
}
