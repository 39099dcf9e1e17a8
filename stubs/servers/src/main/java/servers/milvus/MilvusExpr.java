// Stand-in part of the Milvus server: evaluates Milvus boolean filter expressions on a row (comparisons ==, !=, <,
// <=, >, >=, in, not in, and/&&, or/||, not/!, parentheses, JSON keys as field["key"], dynamic fields by name).
package servers.milvus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class MilvusExpr {

    private final List<String> tokens = new ArrayList<>();

    private int pos;

    private MilvusExpr(final String text) {
        int i = 0;
        while (i < text.length()) {
            final char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                final StringBuilder sb = new StringBuilder("\"");
                int j = i + 1;
                while (j < text.length() && text.charAt(j) != c) {
                    if (text.charAt(j) == '\\' && j + 1 < text.length()) {
                        j++;
                    }
                    sb.append(text.charAt(j++));
                }
                tokens.add(sb.toString());
                i = j + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.'
                    || (c == '-' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                int j = i + 1;
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || "_$.".indexOf(text.charAt(j)) >= 0)) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else {
                final String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                if (List.of("==", "!=", ">=", "<=", "&&", "||").contains(two)) {
                    tokens.add(two);
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }
    }

    /** A predicate on rows (field name -> value; dynamic fields under "$meta" as a JSON object). */
    static Predicate<Map<String, Object>> parse(final String text) {
        if (text == null || text.isBlank()) {
            return row -> true;
        }
        final MilvusExpr parser = new MilvusExpr(text);
        final Predicate<Map<String, Object>> p = parser.or();
        if (parser.pos != parser.tokens.size()) {
            throw new IllegalArgumentException("cannot parse expression: " + text);
        }
        return p;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end of expression");
        }
        return tokens.get(pos++);
    }

    private void expect(final String token) {
        if (!next().equals(token)) {
            throw new IllegalArgumentException("expected " + token + " at token " + pos);
        }
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> p = and();
        while ("||".equals(peek()) || "or".equalsIgnoreCase(peek())) {
            next();
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> p = unary();
        while ("&&".equals(peek()) || "and".equalsIgnoreCase(peek())) {
            next();
            p = p.and(unary());
        }
        return p;
    }

    private Predicate<Map<String, Object>> unary() {
        if ("!".equals(peek()) || "not".equalsIgnoreCase(peek())) {
            next();
            return unary().negate();
        }
        if ("(".equals(peek())) {
            next();
            final Predicate<Map<String, Object>> p = or();
            expect(")");
            return p;
        }
        return comparison();
    }

    private Predicate<Map<String, Object>> comparison() {
        final String field = next();
        final List<String> path = new ArrayList<>();
        while ("[".equals(peek())) {
            next();
            path.add(literal(next()).toString());
            expect("]");
        }
        String op = next();
        if ("not".equalsIgnoreCase(op)) {
            expect("in");
            op = "not in";
        }
        if ("in".equalsIgnoreCase(op) || "not in".equals(op)) {
            expect("[");
            final List<Object> values = new ArrayList<>();
            while (!"]".equals(peek())) {
                values.add(literal(next()));
                if (",".equals(peek())) {
                    next();
                }
            }
            next();
            final boolean negate = "not in".equals(op);
            return row -> {
                final Object v = value(row, field, path);
                values.forEach(x -> checkKind(row, field, path, v, x));
                final boolean found = v != null && values.stream().anyMatch(x -> compare(v, x) == 0);
                return negate != found;
            };
        }
        final Object literal = literal(next());
        final String operator = op;
        return row -> {
            final Object v = value(row, field, path);
            if (v == null) {
                return false;
            }
            checkKind(row, field, path, v, literal);
            final int c = compare(v, literal);
            switch (operator) {
            case "==":
                return c == 0;
            case "!=":
                return c != 0;
            case ">":
                return c != Integer.MIN_VALUE && c > 0;
            case ">=":
                return c != Integer.MIN_VALUE && c >= 0;
            case "<":
                return c != Integer.MIN_VALUE && c < 0;
            case "<=":
                return c != Integer.MIN_VALUE && c <= 0;
            // Any other operator, such as like, throws here only when the predicate is run on a
            // row, while Milvus accepts like on string fields for pattern matching.
            default:
                throw new IllegalArgumentException("unsupported operator " + operator);
            }
        };
    }

    private static Object literal(final String token) {
        if (token.startsWith("\"")) {
            return token.substring(1);
        }
        if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
            return Boolean.valueOf(token.toLowerCase());
        }
        try {
            // Every number, integer or not, becomes a Double here, so Int64 values above 2^53 can
            // compare equal when they differ, unlike Milvus, which compares Int64 fields exactly.
            return Double.valueOf(token);
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("unsupported literal " + token);
        }
    }

    private static Object value(final Map<String, Object> row, final String field, final List<String> path) {
        Object v = row.containsKey(field) ? row.get(field)
                : row.get("$meta") instanceof JsonObject ? ((JsonObject) row.get("$meta")).get(field) : null;
        for (final String key : path) {
            v = v instanceof JsonObject ? ((JsonObject) v).get(key) : null;
        }
        if (v instanceof JsonElement) {
            final JsonElement json = (JsonElement) v;
            if (!json.isJsonPrimitive()) {
                return null;
            }
            if (json.getAsJsonPrimitive().isNumber()) {
                return json.getAsDouble();
            }
            return json.getAsJsonPrimitive().isBoolean() ? (Object) json.getAsBoolean() : json.getAsString();
        }
        return v;
    }

    /** A typed (non-JSON) field compared with a literal of another kind is an error, as in Milvus. */
    private static void checkKind(final Map<String, Object> row, final String field, final List<String> path, final Object v,
            final Object literal) {
        if (path.isEmpty() && row.containsKey(field) && !(row.get(field) instanceof JsonElement)
                && (v instanceof Number) != (literal instanceof Number)) {
            throw new IllegalArgumentException("cannot parse expression: value " + literal + " cannot be compared with field " + field);
        }
    }

    /** Order of two values; Integer.MIN_VALUE when they cannot be ordered (different kinds). */
    private static int compare(final Object a, final Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            return Integer.signum(((String) a).compareTo((String) b));
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return a.equals(b) ? 0 : 1;
        }
        return Integer.MIN_VALUE;
    }
}
