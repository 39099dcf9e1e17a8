// Stand-in for the maker's data-masking function: masks one value of a column. Parameters come as a
// comma-separated list, in the order of the function type (bounds, then replacement value).
package org.talend.dataquality.datamasking.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.talend.dataquality.datamasking.FunctionMode;
import org.talend.dataquality.datamasking.FunctionType;

public class MaskingFunction {

    private static final List<String> DATE_PATTERNS = Arrays.asList("yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy",
            "dd.MM.yyyy", "yyyy/MM/dd", "M/d/yyyy");

    private final FunctionType type;

    private final String[] params;

    private final String seed;

    private final FunctionMode mode;

    private final Random random;

    private final List<String> datePatterns;

    public MaskingFunction(final FunctionType type, final String extraParams, final String seed,
            final FunctionMode mode, final List<String> datePatterns) {
        this.type = type;
        this.params = extraParams == null || extraParams.isEmpty() ? new String[0] : extraParams.split(",", -1);
        this.seed = seed == null ? "" : seed;
        this.mode = mode;
        this.random = new Random(this.seed.hashCode());
        this.datePatterns = datePatterns == null || datePatterns.isEmpty() ? DATE_PATTERNS : datePatterns;
    }

    private int intParam(final int index, final int defaultValue) {
        return index < params.length && !params[index].isEmpty() && !"null".equals(params[index])
                ? Integer.parseInt(params[index].trim()) : defaultValue;
    }

    private String stringParam(final int index) {
        return index < params.length && !"null".equals(params[index]) ? params[index] : "";
    }

    /** The generator for one value: shared in RANDOM mode, seeded by the value in CONSISTENT mode. */
    protected Random randomFor(final String value) {
        return mode == FunctionMode.CONSISTENT ? new Random((seed + "\u0000" + value).hashCode()) : random;
    }

    public String generateMaskedRow(final String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        final Random r = randomFor(value);
        switch (type) {
        case NUMERIC_VARIANCE:
            return numericVariance(value, intParam(0, 10), r);
        case GENERATE_BETWEEN_NUMERIC: {
            final int min = intParam(0, 0);
            final int max = intParam(1, 100);
            return String.valueOf(min + r.nextInt(Math.max(1, max - min + 1)));
        }
        case BETWEEN_INDEXES_KEEP: {
            final int[] range = range(value);
            return value.substring(range[0], range[1]);
        }
        case BETWEEN_INDEXES_REMOVE: {
            final int[] range = range(value);
            return value.substring(0, range[0]) + value.substring(range[1]);
        }
        case BETWEEN_INDEXES_REPLACE: {
            final int[] range = range(value);
            return value.substring(0, range[0]) + replace(value.substring(range[0], range[1]), stringParam(2), r, true, true)
                    + value.substring(range[1]);
        }
        case REPLACE_ALL:
            return replace(value, stringParam(0), r, true, true);
        case REPLACE_NUMERIC:
            return replace(value, stringParam(0), r, true, false);
        case REPLACE_CHARACTERS:
            return replace(value, stringParam(0), r, false, true);
        case REPLACE_FIRST_CHARS: {
            final int n = Math.min(intParam(0, 0), value.length());
            return replace(value.substring(0, n), stringParam(1), r, true, true) + value.substring(n);
        }
        case REPLACE_LAST_CHARS: {
            final int n = Math.max(0, value.length() - intParam(0, 0));
            return value.substring(0, n) + replace(value.substring(n), stringParam(1), r, true, true);
        }
        case GENERATE_FROM_PATTERN:
            return fromPattern(stringParam(0), r);
        case KEEP_FIRST_AND_GENERATE:
            return keepAndGenerate(value, intParam(0, 0), true, r);
        case KEEP_LAST_AND_GENERATE:
            return keepAndGenerate(value, intParam(0, 0), false, r);
        case DATE_VARIANCE:
            return date(value, r, intParam(0, 30), false);
        case KEEP_YEAR:
            return date(value, r, 0, true);
        default:
            throw new IllegalArgumentException("Unsupported masking function " + type);
        }
    }

    /** Indexes are 1-based and inclusive, clipped to the value. */
    private int[] range(final String value) {
        final int from = Math.min(Math.max(intParam(0, 1), 1) - 1, value.length());
        final int to = Math.min(Math.max(intParam(1, value.length()), from), value.length());
        return new int[] { from, to };
    }

    /** Replaces digits and/or letters by the replacement text, or by random ones of the same kind. */
    protected static String replace(final String value, final String replacement, final Random r,
            final boolean digits, final boolean letters) {
        final StringBuilder out = new StringBuilder();
        value.codePoints().forEach(c -> {
            final boolean digit = Character.isDigit(c);
            final boolean letter = Character.isLetter(c);
            if ((digit && digits) || (letter && letters)) {
                out.append(!replacement.isEmpty() ? replacement : randomLike(c, r));
            } else {
                out.appendCodePoint(c);
            }
        });
        return out.toString();
    }

    protected static String randomLike(final int c, final Random r) {
        if (Character.isDigit(c)) {
            return String.valueOf((char) ('0' + r.nextInt(10)));
        }
        final char letter = (char) ('a' + r.nextInt(26));
        return String.valueOf(Character.isUpperCase(c) ? Character.toUpperCase(letter) : letter);
    }

    private static String numericVariance(final String value, final int percent, final Random r) {
        try {
            final BigDecimal number = new BigDecimal(value.trim());
            final double factor = 1 + (r.nextDouble() * 2 - 1) * Math.abs(percent) / 100.0;
            return number.multiply(BigDecimal.valueOf(factor)).setScale(Math.max(0, number.scale()), RoundingMode.HALF_UP)
                    .toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** Pattern: 9 a digit, A an upper-case letter, a a lower-case letter, anything else kept. */
    private static String fromPattern(final String pattern, final Random r) {
        final StringBuilder out = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            out.append(c == '9' ? randomLike('0', r) : c == 'A' ? randomLike('A', r) : c == 'a' ? randomLike('a', r)
                    : String.valueOf(c));
        }
        return out.toString();
    }

    /** Keeps the first (or last) n digits and generates the other digits. */
    private static String keepAndGenerate(final String value, final int n, final boolean first, final Random r) {
        final long digitCount = value.chars().filter(Character::isDigit).count();
        final StringBuilder out = new StringBuilder();
        int seen = 0;
        for (char c : value.toCharArray()) {
            if (Character.isDigit(c)) {
                seen++;
                final boolean keep = first ? seen <= n : seen > digitCount - n;
                out.append(keep ? String.valueOf(c) : randomLike(c, r));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String date(final String value, final Random r, final int days, final boolean keepYear) {
        for (String pattern : datePatterns) {
            try {
                final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
                final LocalDate date = LocalDate.parse(value.trim(), formatter);
                final LocalDate masked = keepYear ? LocalDate.of(date.getYear(), 1, 1)
                        : date.plusDays(r.nextInt(2 * Math.abs(days) + 1) - Math.abs(days));
                return formatter.format(masked);
            } catch (DateTimeException | IllegalArgumentException e) {
                // next pattern
            }
        }
        return value;
    }
}
