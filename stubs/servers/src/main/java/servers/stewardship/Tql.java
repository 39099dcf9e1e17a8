// Part of the data stewardship server stand-in: the task query language of the campaign API, evaluated on tasks.
// Grammar: expr := term ("or" term)* ; term := factor ("and" factor)* ; factor := "not" factor | "(" expr ")" |
// field ("=" | "!=") value | field "in" "(" value ("," value)* ")" | field "is" ["not"] "null". A field is a task key
// or "record.<field>"; a value is a 'quoted' text (a quote doubled inside), a number, true or false. Values compare as
// text; on a list field (tags) "=" means "holds" and "in" means "holds one of".
package servers.stewardship;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

final class Tql {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|!=|=|\\(|\\)|,|[A-Za-z0-9_.\\-]+)");

    private final List<String> tokens = new ArrayList<>();

    private int at;

    private Tql(final String text) {
        final Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).isBlank()) {
            throw new IllegalArgumentException("Bad query near '" + text.substring(end).trim() + "'");
        }
    }

    /** The tasks the query selects; a blank query selects all. */
    static Predicate<JsonObject> parse(final String text) {
        if (text == null || text.isBlank()) {
            return t -> true;
        }
        final Tql parser = new Tql(text);
        final Predicate<JsonObject> result = parser.expr();
        if (parser.at < parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.at) + "' in query " + text);
        }
        return result;
    }

    private Predicate<JsonObject> expr() {
        Predicate<JsonObject> left = term();
        while (accept("or")) {
            left = left.or(term());
        }
        return left;
    }

    private Predicate<JsonObject> term() {
        Predicate<JsonObject> left = factor();
        while (accept("and")) {
            left = left.and(factor());
        }
        return left;
    }

    private Predicate<JsonObject> factor() {
        if (accept("not")) {
            return factor().negate();
        }
        if (accept("(")) {
            final Predicate<JsonObject> inner = expr();
            expect(")");
            return inner;
        }
        final String field = next();
        final String op = next().toLowerCase();
        switch (op) {
        case "=":
            final String value = value();
            return t -> values(t, field).contains(value);
        case "!=":
            final String other = value();
            return t -> !values(t, field).contains(other);
        case "in":
            expect("(");
            final List<String> list = new ArrayList<>();
            do {
                list.add(value());
            } while (accept(","));
            expect(")");
            return t -> values(t, field).stream().anyMatch(list::contains);
        case "is":
            final boolean not = accept("not");
            expect("null");
            return t -> values(t, field).isEmpty() != not;
        default:
            throw new IllegalArgumentException("Unknown operator '" + op + "'");
        }
    }

    /** The texts of a field: none when absent or null, each item of a list. */
    private static List<String> values(final JsonObject task, final String field) {
        JsonValue value = task;
        for (final String part : field.split("\\.")) {
            value = value instanceof JsonObject ? ((JsonObject) value).get(part) : null;
        }
        final List<String> out = new ArrayList<>();
        if (value instanceof JsonArray) {
            ((JsonArray) value).forEach(v -> out.add(text(v)));
        } else if (value != null && value != JsonValue.NULL) {
            out.add(text(value));
        }
        return out;
    }

    private static String text(final JsonValue value) {
        return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
    }

    private String value() {
        final String token = next();
        return token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token;
    }

    private String next() {
        if (at >= tokens.size()) {
            throw new IllegalArgumentException("The query ends too early");
        }
        return tokens.get(at++);
    }

    private boolean accept(final String token) {
        if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(token)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(final String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Expected '" + token + "' in query");
        }
    }
}
