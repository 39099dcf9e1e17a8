package org.talend.components.standardizedate.parser;

import java.util.List;

/**
 * The built-in date/time pattern library, in the order the matcher tries it: ISO timestamps and dates first, then
 * the EU day-first forms before the US month-first ones, so an ambiguous value such as "03/04/2024" reads as
 * 3 April.
 */
public final class BuiltInDatePatterns {

    /**
     * The first pattern that parses wins, so each longer form comes before its shorter prefix;
     * otherwise a timestamp could stop at its date part. The EU dd-MM-yyyy form also comes before
     * the US MM-dd-yyyy form, so "03-04-2024" reads day-first as well.
     */
    public static final List<String> ORDERED_PATTERNS = List.of(
            // ISO 8601 timestamps, with offset, then without
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            // ISO date
            "yyyy-MM-dd",
            // EU day-first
            "dd.MM.yyyy HH:mm:ss",
            "dd.MM.yyyy",
            "dd-MM-yyyy HH:mm:ss",
            "dd-MM-yyyy",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy",
            // year-first with slashes
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd",
            // compact
            "yyyyMMddHHmmss",
            "yyyyMMdd",
            // US month-first
            "MM/dd/yyyy HH:mm:ss",
            "MM/dd/yyyy",
            "MM-dd-yyyy",
            // month names
            "dd MMM yyyy",
            "MMM dd, yyyy",
            "dd MMMM yyyy",
            "MMMM dd, yyyy");

    private BuiltInDatePatterns() {
    }
}
