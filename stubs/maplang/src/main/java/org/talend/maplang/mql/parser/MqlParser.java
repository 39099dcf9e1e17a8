/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.interpreter.EmptyMqlScriptException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.parser.model.ExprNode;
import org.talend.maplang.mql.parser.model.ScriptNode;

/**
 * Parses scripts: "@Annotation(k = 'v')" lines, then "[FROM src [AS a]] [WHERE cond] SELECT expr" or a bare expression.
 * Expressions: paths (a.b, a[0], `odd name`), literals, { k = v } records, [ ] lists, function calls,
 * + - * / %, == != <> < <= > >=, AND/OR/NOT (&& || !), sub-queries. Comments: /* *&#47; and //.
 */
public final class MqlParser {

    private enum Kind { IDENT, QIDENT, STRING, NUMBER, SYMBOL, EOF }

    private static final class Token {

        final Kind kind;

        final String text;

        final Object value;

        final int line;

        final int column;

        Token(final Kind kind, final String text, final Object value, final int line, final int column) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.line = line;
            this.column = column;
        }
    }

    private final String script;

    private final List<Token> tokens;

    private int pos;

    private MqlParser(final String script) {
        this.script = script;
        this.tokens = tokenize(script);
    }

    /** Parses a script; a script with nothing but comments and blanks is refused as empty. */
    public static ScriptNode parseScript(final String script) {
        final MqlParser parser = new MqlParser(script == null ? "" : script);
        final List<ScriptNode.Annotation> annotations = parser.annotations();
        if (parser.peek().kind == Kind.EOF) {
            throw new EmptyMqlScriptException();
        }
        final ExprNode body = parser.expression();
        parser.expectEnd();
        return new ScriptNode(annotations, body, false);
    }

    /** Parses a selector: a path such as ".customer[0].name" (leading dot optional). */
    public static ScriptNode parseSelector(final String selector) {
        final String text = selector.trim().startsWith(".") ? selector.trim().substring(1) : selector;
        final MqlParser parser = new MqlParser(text);
        final ExprNode body = parser.expression();
        parser.expectEnd();
        return new ScriptNode(new ArrayList<>(), body, true);
    }

    /** True when the script holds no token (blank or comments only). */
    public static boolean isEmpty(final String script) {
        try {
            return script == null || tokenize(script).size() == 1;
        } catch (MqlInterpreterException e) {
            return false;
        }
    }

    // ---- tokens

    private static List<Token> tokenize(final String s) {
        final List<Token> out = new ArrayList<>();
        int i = 0;
        int line = 1;
        int lineStart = 0;
        while (i < s.length()) {
            final char c = s.charAt(i);
            final int column = i - lineStart + 1;
            if (c == '\n') {
                line++;
                lineStart = ++i;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i)) {
                while (i < s.length() && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (s.startsWith("/*", i)) {
                final int end = s.indexOf("*/", i + 2);
                if (end < 0) {
                    throw error(s, line, column, "unterminated comment");
                }
                for (int k = i; k < end; k++) {
                    if (s.charAt(k) == '\n') {
                        line++;
                        lineStart = k + 1;
                    }
                }
                i = end + 2;
            } else if (c == '\'' || c == '"' || c == '`') {
                final StringBuilder sb = new StringBuilder();
                int k = i + 1;
                while (k < s.length() && s.charAt(k) != c) {
                    char ch = s.charAt(k);
                    if (ch == '\\' && k + 1 < s.length()) {
                        ch = s.charAt(++k);
                        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch;
                    }
                    sb.append(ch);
                    k++;
                }
                if (k >= s.length()) {
                    throw error(s, line, column, "unterminated " + (c == '`' ? "name" : "string"));
                }
                out.add(new Token(c == '`' ? Kind.QIDENT : Kind.STRING, s.substring(i, k + 1), sb.toString(), line, column));
                i = k + 1;
            } else if (Character.isDigit(c)) {
                int k = i;
                while (k < s.length() && Character.isDigit(s.charAt(k))) {
                    k++;
                }
                boolean decimal = false;
                if (k + 1 < s.length() && s.charAt(k) == '.' && Character.isDigit(s.charAt(k + 1))) {
                    decimal = true;
                    k++;
                    while (k < s.length() && Character.isDigit(s.charAt(k))) {
                        k++;
                    }
                }
                final String text = s.substring(i, k);
                out.add(new Token(Kind.NUMBER, text, number(text, decimal), line, column));
                i = k;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int k = i;
                while (k < s.length() && (Character.isLetterOrDigit(s.charAt(k)) || s.charAt(k) == '_' || s.charAt(k) == '$')) {
                    k++;
                }
                out.add(new Token(Kind.IDENT, s.substring(i, k), null, line, column));
                i = k;
            } else {
                final String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                final String sym = List.of("==", "!=", "<>", "<=", ">=", "&&", "||").contains(two) ? two : String.valueOf(c);
                if ("{}[]().,=<>+-*/%!@:".indexOf(sym.charAt(0)) < 0) {
                    throw error(s, line, column, "unexpected character '" + c + "'");
                }
                out.add(new Token(Kind.SYMBOL, sym, null, line, column));
                i += sym.length();
            }
        }
        out.add(new Token(Kind.EOF, "end of script", null, line, s.length() - lineStart + 1));
        return out;
    }

    private static Object number(final String text, final boolean decimal) {
        if (decimal) {
            return new BigDecimal(text);
        }
        final BigDecimal value = new BigDecimal(text);
        if (value.toBigInteger().bitLength() < 32) {
            return value.intValue();
        }
        return value.toBigInteger().bitLength() < 64 ? (Object) value.longValue() : value;
    }

    private static MqlInterpreterException error(final String script, final int line, final int column, final String what) {
        final String[] lines = script.split("\n", -1);
        final String source = line - 1 < lines.length ? lines[line - 1] : "";
        return new MqlInterpreterException(Messages.getMessage("MqlInterpreter.syntaxError", line, column, what),
                source + "\n" + " ".repeat(Math.max(0, column - 1)) + "^");
    }

    // ---- grammar

    private Token peek() {
        return tokens.get(pos);
    }

    private Token next() {
        return tokens.get(pos++);
    }

    private boolean isSymbol(final String symbol) {
        return peek().kind == Kind.SYMBOL && peek().text.equals(symbol);
    }

    private boolean isKeyword(final String keyword) {
        return peek().kind == Kind.IDENT && peek().text.equalsIgnoreCase(keyword);
    }

    private boolean accept(final String symbolOrKeyword) {
        if (isSymbol(symbolOrKeyword) || isKeyword(symbolOrKeyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(final String symbol) {
        if (!accept(symbol)) {
            throw unexpected("'" + symbol + "'");
        }
    }

    private void expectEnd() {
        if (peek().kind != Kind.EOF) {
            throw unexpected("end of script");
        }
    }

    private MqlInterpreterException unexpected(final String expected) {
        final Token t = peek();
        return error(script, t.line, t.column, "expected " + expected + " but found " + (t.kind == Kind.EOF ? t.text : "'" + t.text + "'"));
    }

    private String name() {
        final Token t = peek();
        if (t.kind == Kind.IDENT || t.kind == Kind.QIDENT) {
            pos++;
            return t.kind == Kind.IDENT ? t.text : (String) t.value;
        }
        throw unexpected("a name");
    }

    private List<ScriptNode.Annotation> annotations() {
        final List<ScriptNode.Annotation> result = new ArrayList<>();
        while (accept("@")) {
            final String annotation = name();
            final Map<String, Object> params = new LinkedHashMap<>();
            if (accept("(") && !accept(")")) {
                do {
                    String key = "value";
                    if ((peek().kind == Kind.IDENT) && tokens.get(pos + 1).text.equals("=")) {
                        key = name();
                        expect("=");
                    }
                    params.put(key, literal());
                } while (accept(","));
                expect(")");
            }
            result.add(new ScriptNode.Annotation(annotation, params));
        }
        return result;
    }

    private Object literal() {
        final Token t = peek();
        if (t.kind == Kind.STRING || t.kind == Kind.NUMBER) {
            pos++;
            return t.value;
        }
        if (accept("true") || accept("false")) {
            return Boolean.valueOf(tokens.get(pos - 1).text.toLowerCase());
        }
        if (accept("null")) {
            return null;
        }
        throw unexpected("a constant");
    }

    private boolean atQuery() {
        return isKeyword("FROM") || isKeyword("SELECT") || isKeyword("WHERE");
    }

    private ExprNode query() {
        ExprNode from = null;
        String alias = null;
        ExprNode where = null;
        ExprNode select = null;
        if (accept("FROM")) {
            from = or();
            if (accept("AS")) {
                alias = name();
            }
        }
        if (accept("WHERE")) {
            where = or();
        }
        if (accept("SELECT")) {
            select = expression();
        }
        return new ExprNode.Query(from, alias, where, select);
    }

    private ExprNode expression() {
        return atQuery() ? query() : or();
    }

    private ExprNode or() {
        ExprNode left = and();
        while (isSymbol("||") || isKeyword("OR")) {
            pos++;
            left = new ExprNode.Binary("OR", left, and());
        }
        return left;
    }

    private ExprNode and() {
        ExprNode left = not();
        while (isSymbol("&&") || isKeyword("AND")) {
            pos++;
            left = new ExprNode.Binary("AND", left, not());
        }
        return left;
    }

    private ExprNode not() {
        if (accept("!") || accept("NOT")) {
            return new ExprNode.Unary("NOT", not());
        }
        return comparison();
    }

    private ExprNode comparison() {
        final ExprNode left = additive();
        for (String op : List.of("==", "!=", "<>", "<=", ">=", "<", ">")) {
            if (accept(op)) {
                return new ExprNode.Binary(op.equals("<>") ? "!=" : op, left, additive());
            }
        }
        return left;
    }

    private ExprNode additive() {
        ExprNode left = multiplicative();
        while (isSymbol("+") || isSymbol("-")) {
            left = new ExprNode.Binary(next().text, left, multiplicative());
        }
        return left;
    }

    private ExprNode multiplicative() {
        ExprNode left = unary();
        while (isSymbol("*") || isSymbol("/") || isSymbol("%")) {
            left = new ExprNode.Binary(next().text, left, unary());
        }
        return left;
    }

    private ExprNode unary() {
        if (accept("-")) {
            return new ExprNode.Unary("-", unary());
        }
        return postfix(primary());
    }

    private ExprNode postfix(final ExprNode start) {
        ExprNode node = start;
        while (true) {
            if (accept(".")) {
                node = new ExprNode.Path(node, name());
            } else if (accept("[")) {
                node = new ExprNode.Index(node, expression());
                expect("]");
            } else if (isSymbol("(") && node instanceof ExprNode.Path && isPlainPath(node)) {
                pos++;
                node = new ExprNode.Call(node.toString(), arguments());
            } else {
                return node;
            }
        }
    }

    private static boolean isPlainPath(final ExprNode node) {
        return node == null || node instanceof ExprNode.Path && isPlainPath(((ExprNode.Path) node).getBase());
    }

    private List<ExprNode> arguments() {
        final List<ExprNode> args = new ArrayList<>();
        if (!accept(")")) {
            do {
                args.add(expression());
            } while (accept(","));
            expect(")");
        }
        return args;
    }

    private ExprNode primary() {
        final Token t = peek();
        if (t.kind == Kind.STRING || t.kind == Kind.NUMBER || isKeyword("true") || isKeyword("false") || isKeyword("null")) {
            return new ExprNode.Literal(literal());
        }
        if (accept("(")) {
            final ExprNode inner = expression();
            expect(")");
            return inner;
        }
        if (accept("{")) {
            return record();
        }
        if (accept("[")) {
            final List<ExprNode> items = new ArrayList<>();
            if (!accept("]")) {
                do {
                    items.add(expression());
                } while (accept(","));
                expect("]");
            }
            return new ExprNode.ArrayCons(items);
        }
        if (atQuery()) {
            return query();
        }
        if (t.kind == Kind.IDENT || t.kind == Kind.QIDENT) {
            return new ExprNode.Path(null, name());
        }
        throw unexpected("an expression");
    }

    private ExprNode record() {
        final List<String> names = new ArrayList<>();
        final List<ExprNode> values = new ArrayList<>();
        while (!accept("}")) {
            final ExprNode first = expression();
            if (accept("=")) {
                if (first instanceof ExprNode.Path && ((ExprNode.Path) first).getBase() == null) {
                    names.add(((ExprNode.Path) first).getName());
                } else if (first instanceof ExprNode.Literal && ((ExprNode.Literal) first).getValue() instanceof String) {
                    names.add((String) ((ExprNode.Literal) first).getValue());
                } else {
                    throw unexpected("a field name before '='");
                }
                values.add(expression());
            } else if (first instanceof ExprNode.Path) {
                names.add(((ExprNode.Path) first).getName());
                values.add(first);
            } else {
                throw unexpected("'='");
            }
            if (!accept(",")) {
                expect("}");
                break;
            }
        }
        return new ExprNode.RecordCons(names, values);
    }
}
