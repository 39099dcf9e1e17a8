// Part of the SAP gateway stand-in (see SapGatewayServer): evaluates an OData V2 $filter on a row (property -> value).
// Supported: eq ne gt ge lt le, and or not, parentheses, substringof/startswith/endswith/contains/tolower/toupper,
// literals 'text' ('' for a quote), numbers (suffix M/L/D allowed), true/false/null, datetime'...'/datetimeoffset'...'.
// Numbers compare as numbers, dates as instants, the rest as text.
package servers.odata;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class V2Filter {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*(?:'(?:[^']|'')*')?|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?[mMlLdDfF]?|[(),])");

    private final List<String> tokens = new ArrayList<>();

    private int position;

    private V2Filter(final String text) {
        final Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!text.substring(end).isBlank()) {
            throw new IllegalArgumentException("Invalid $filter at: " + text.substring(end));
        }
    }

    /** The filter as a predicate on a row; IllegalArgumentException for a filter it can't read. */
    static Function<Map<String, Object>, Boolean> parse(final String text) {
        final V2Filter parser = new V2Filter(text);
        final Function<Map<String, Object>, Object> expression = parser.or();
        if (parser.position != parser.tokens.size()) {
            throw new IllegalArgumentException("Invalid $filter near: " + parser.tokens.get(parser.position));
        }
        return row -> Boolean.TRUE.equals(expression.apply(row));
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : "";
    }

    private String take() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of $filter");
        }
        return tokens.get(position++);
    }

    private void expect(final String token) {
        if (!token.equals(take())) {
            throw new IllegalArgumentException("Expected " + token + " in $filter");
        }
    }

    private Function<Map<String, Object>, Object> or() {
        Function<Map<String, Object>, Object> left = and();
        while ("or".equals(peek())) {
            take();
            final Function<Map<String, Object>, Object> l = left;
            final Function<Map<String, Object>, Object> r = and();
            left = row -> Boolean.TRUE.equals(l.apply(row)) || Boolean.TRUE.equals(r.apply(row));
        }
        return left;
    }

    private Function<Map<String, Object>, Object> and() {
        Function<Map<String, Object>, Object> left = unary();
        while ("and".equals(peek())) {
            take();
            final Function<Map<String, Object>, Object> l = left;
            final Function<Map<String, Object>, Object> r = unary();
            left = row -> Boolean.TRUE.equals(l.apply(row)) && Boolean.TRUE.equals(r.apply(row));
        }
        return left;
    }

    private Function<Map<String, Object>, Object> unary() {
        if ("not".equals(peek())) {
            take();
            final Function<Map<String, Object>, Object> operand = unary();
            return row -> !Boolean.TRUE.equals(operand.apply(row));
        }
        final Function<Map<String, Object>, Object> left = primary();
        final String operator = peek();
        // Only comparisons are parsed after an operand. OData V2's arithmetic operators add, sub,
        // mul, div and mod are not, so a filter that uses them leaves unread tokens and parse
        // rejects it.
        if (!List.of("eq", "ne", "gt", "ge", "lt", "le").contains(operator)) {
            return left;
        }
        take();
        final Function<Map<String, Object>, Object> right = primary();
        return row -> {
            final Object a = left.apply(row);
            final Object b = right.apply(row);
            if (a == null || b == null) {
                return "eq".equals(operator) ? a == b : "ne".equals(operator) ? a != b : Boolean.FALSE;
            }
            final int c = compare(a, b);
            switch (operator) {
            case "eq":
                return c == 0;
            case "ne":
                return c != 0;
            case "gt":
                return c > 0;
            case "ge":
                return c >= 0;
            case "lt":
                return c < 0;
            default:
                return c <= 0;
            }
        };
    }

    private Function<Map<String, Object>, Object> primary() {
        final String token = take();
        if ("(".equals(token)) {
            final Function<Map<String, Object>, Object> inner = or();
            expect(")");
            return inner;
        }
        if (token.startsWith("'")) {
            final String text = unquote(token);
            return row -> text;
        }
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
            final BigDecimal number = new BigDecimal(token.replaceAll("[mMlLdDfF]$", ""));
            return row -> number;
        }
        // Any name'...' literal is read as a date here. OData V2 also defines guid'...', time'...'
        // and binary literals, which this stub cannot read.
        if (token.contains("'")) {
            final Instant instant = instant(unquote(token.substring(token.indexOf('\''))));
            return row -> instant;
        }
        switch (token) {
        case "true":
        case "false":
            final Boolean value = Boolean.valueOf(token);
            return row -> value;
        case "null":
            return row -> null;
        default:
        }
        if ("(".equals(peek())) {
            return function(token.toLowerCase(Locale.ROOT));
        }
        return row -> row.get(token);
    }

    private Function<Map<String, Object>, Object> function(final String name) {
        expect("(");
        final List<Function<Map<String, Object>, Object>> args = new ArrayList<>();
        args.add(or());
        while (",".equals(peek())) {
            take();
            args.add(or());
        }
        expect(")");
        final Function<Map<String, Object>, Object> a = args.get(0);
        final Function<Map<String, Object>, Object> b = args.size() > 1 ? args.get(1) : row -> null;
        // Only these six functions exist in this stub. OData V2 also defines functions such as
        // length, indexof, substring, trim, concat, year and round, which fail here. contains is
        // an OData V4 function that V2 lacks, yet this stub accepts it.
        switch (name) {
        case "substringof":
            return row -> text(b.apply(row)).contains(text(a.apply(row)));
        case "contains":
            return row -> text(a.apply(row)).contains(text(b.apply(row)));
        case "startswith":
            return row -> text(a.apply(row)).startsWith(text(b.apply(row)));
        case "endswith":
            return row -> text(a.apply(row)).endsWith(text(b.apply(row)));
        case "tolower":
            return row -> text(a.apply(row)).toLowerCase(Locale.ROOT);
        case "toupper":
            return row -> text(a.apply(row)).toUpperCase(Locale.ROOT);
        default:
            throw new IllegalArgumentException("Unsupported $filter function " + name);
        }
    }

    private static String text(final Object value) {
        return value == null ? "" : value.toString();
    }

    private static String unquote(final String literal) {
        return literal.substring(1, literal.length() - 1).replace("''", "'");
    }

    static Instant instant(final String text) {
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (final RuntimeException e) {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(final Object a, final Object b) {
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Instant || b instanceof Instant) {
            return (a instanceof Instant ? (Instant) a : instant(a.toString()))
                    .compareTo(b instanceof Instant ? (Instant) b : instant(b.toString()));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return Objects.toString(a).compareTo(Objects.toString(b));
    }
}
