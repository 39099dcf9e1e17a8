/*
 * Evaluates a filter expression against one record at a time. storeValues replaces the value map,
 * setExpression keeps or drops the cached tree, and evalAsBoolean parses lazily and then walks the
 * tree recursively. eval dispatches by node kind to binary, arithmetic, compare and call, which
 * share number and truth to convert operands. A value that cannot become a number or a boolean
 * therefore turns into null or false instead of raising an error. The values map and the cached
 * tree are instance state, so values must be stored again before each evaluation.
 */
package org.talend.components.processing.el.interpreter.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.talend.components.processing.el.interpreter.api.CustomExprValueFactory;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.model.ExprNode;

/**
 * The interpreter of the functions' record filter. The expression (parsed once per text) reads the
 * stored record values by field name (a `quoted name` for odd names) and the context variables, and
 * knows literals, AND/OR/NOT, comparisons (== != < <= > >=), + - * / %, the context's functions and
 * contains, startsWith, endsWith, matches, isEmpty, length, lower, upper, trim. A text compared or
 * computed with a number is read as a number through the context's value factory; a text that is no
 * number makes the comparison false (and != true).
 */
public class CustomExprInterpreterImpl implements ExprInterpreter {

    private final ExprLangContext context;

    /**
     * Record values wrapped by the factory and keyed by field name; the whole map is replaced on
     * each storeValues call.
     */
    private final Map<String, ExprValue> values = new HashMap<>();

    private String expression;

    /**
     * The parsed form of expression; null means it must be parsed on the next evaluation.
     */
    private ExprNode tree;

    public CustomExprInterpreterImpl(final ExprLangContext context) {
        this.context = context;
    }

    @Override
    public ExprLangContext getContext() {
        return context;
    }

    private ExprValueFactory factory() {
        // Falls back to a new CustomExprValueFactory on each call when the context has none.
        return context.getExprValueFactory() == null ? new CustomExprValueFactory() : context.getExprValueFactory();
    }

    @Override
    public void storeValues(final Map<String, Object> recordValues) {
        // Clearing first means a field absent from the new record is not read from the previous
        // one; its name falls through to the context variables instead.
        values.clear();
        recordValues.forEach((name, value) -> values.put(name, factory().create(value)));
    }

    @Override
    public void setExpression(final String expression) {
        // The tree is dropped only when the text changes, so setting the same expression for every
        // record reuses one parse.
        if (!Objects.equals(this.expression, expression)) {
            this.expression = expression;
            this.tree = null;
        }
    }

    @Override
    public Boolean evalAsBoolean() {
        // Parsing waits until the first evaluation, so a syntax error surfaces here rather than
        // from setExpression.
        if (tree == null) {
            tree = MqlParser.parseScript(expression).getBody();
        }
        // A null or non-boolean result counts as false, except the text "true" in any case.
        return truth(eval(tree));
    }

    private Object eval(final ExprNode node) {
        if (node instanceof ExprNode.Literal) {
            return ((ExprNode.Literal) node).getValue();
        } else if (node instanceof ExprNode.Path) {
            final String name = node.toString();
            // A record field hides a context variable of the same name.
            return values.containsKey(name) ? values.get(name).getValue() : context.getVariables().get(name);
        } else if (node instanceof ExprNode.Unary) {
            final ExprNode.Unary unary = (ExprNode.Unary) node;
            final Object operand = eval(unary.getOperand());
            // Any other unary operator is treated as negation, and a non-numeric operand gives
            // null.
            if ("NOT".equals(unary.getOperator())) {
                return !truth(operand);
            }
            final BigDecimal number = number(operand);
            return number == null ? null : number.negate();
        } else if (node instanceof ExprNode.Binary) {
            return binary((ExprNode.Binary) node);
        } else if (node instanceof ExprNode.Call) {
            final ExprNode.Call call = (ExprNode.Call) node;
            return call(call.getName(), call.getArgs().stream().map(this::eval).collect(Collectors.toList()));
        }
        throw new IllegalArgumentException("Not supported in a filter: " + node.getClass().getSimpleName() + " in " + expression);
    }

    private Object binary(final ExprNode.Binary node) {
        final String op = node.getOperator();
        final Object left = eval(node.getLeft());
        // AND and OR evaluate the right side only when the left does not decide, so a call on the
        // right may never run.
        if ("AND".equals(op)) {
            return truth(left) && truth(eval(node.getRight()));
        } else if ("OR".equals(op)) {
            return truth(left) || truth(eval(node.getRight()));
        }
        final Object right = eval(node.getRight());
        // Only one-character operators are arithmetic; every other operator, such as == or >=,
        // goes to compare.
        if (op.length() == 1 && "+-*/%".contains(op)) {
            return arithmetic(op, left, right);
        }
        return compare(op, left, right);
    }

    private Object arithmetic(final String op, final Object left, final Object right) {
        final BigDecimal x = number(left);
        final BigDecimal y = number(right);
        // + concatenates only when a side is not numeric and a side is text: "a" + 1 gives "a1",
        // while "2" + 3 gives 5 because both parse as numbers. A null side becomes the empty
        // string.
        if ("+".equals(op) && (x == null || y == null) && (left instanceof String || right instanceof String)) {
            return Objects.toString(left, "") + Objects.toString(right, "");
        }
        // A non-numeric side, or a zero divisor for / and %, yields null, which compare treats as
        // unequal to anything but null.
        if (x == null || y == null || ("/".equals(op) || "%".equals(op)) && y.signum() == 0) {
            return null;
        }
        switch (op) {
        case "+":
            return x.add(y);
        case "-":
            return x.subtract(y);
        case "*":
            return x.multiply(y);
        case "/":
            // DECIMAL64 rounds to 16 significant digits, so 1 / 3 gives 0.3333333333333333 instead
            // of throwing on a non-terminating result.
            return x.divide(y, MathContext.DECIMAL64);
        default:
            return x.remainder(y);
        }
    }

    private Boolean compare(final String op, final Object left, final Object right) {
        final Integer order;
        // A number on either side forces a numeric comparison, so "10" > 9 is true. Two texts fall
        // to the string branch, where "10" < "9".
        if (left instanceof Number || right instanceof Number) {
            final BigDecimal x = number(left);
            final BigDecimal y = number(right);
            order = x == null || y == null ? null : x.compareTo(y);
        } else if (left instanceof Boolean || right instanceof Boolean) {
            final Object x = left instanceof String ? factory().create((String) left, Boolean.class).getValue() : left;
            final Object y = right instanceof String ? factory().create((String) right, Boolean.class).getValue() : right;
            // Booleans have no ordering. Equal values give order 0, so <= and >= also hold.
            // Unequal values give null, so only != is true.
            order = x == null || y == null || !x.equals(y) ? null : 0;
        } else {
            order = left == null || right == null ? null : left.toString().compareTo(right.toString());
        }
        if (order == null) {
            // Without an order, only equality is decided: null equals null, and anything else
            // makes == false and != true, so "x" > null is false.
            final boolean equal = left == null && right == null;
            return "==".equals(op) ? equal : "!=".equals(op) && !equal;
        }
        switch (op) {
        case "==":
            return order == 0;
        case "!=":
            return order != 0;
        case "<":
            return order < 0;
        case "<=":
            return order <= 0;
        case ">":
            return order > 0;
        default:
            return order >= 0;
        }
    }

    private Object call(final String name, final List<Object> args) {
        // A context function takes precedence over a built-in of the same name. The lookup uses
        // the lowercased name, so the context's map must be keyed in lower case.
        final ExprLangFunction function = context.getFunctions().get(name.toLowerCase(Locale.ROOT));
        if (function != null) {
            return function.call(context, args.toArray());
        }
        // Arguments are turned into text, so length(123) is 3; missing or null arguments become
        // null.
        final String first = args.isEmpty() || args.get(0) == null ? null : args.get(0).toString();
        final String second = args.size() < 2 || args.get(1) == null ? null : args.get(1).toString();
        switch (name.toLowerCase(Locale.ROOT)) {
        case "isempty":
            return first == null || first.isEmpty();
        case "length":
            return first == null ? null : first.length();
        case "lower":
            return first == null ? null : first.toLowerCase(Locale.ROOT);
        case "upper":
            return first == null ? null : first.toUpperCase(Locale.ROOT);
        case "trim":
            return first == null ? null : first.trim();
        case "contains":
            // The text predicates return false rather than null when either side is missing.
            return first != null && second != null && first.contains(second);
        case "startswith":
            return first != null && second != null && first.startsWith(second);
        case "endswith":
            return first != null && second != null && first.endsWith(second);
        case "matches":
            // matches needs the whole text to match the pattern, and the pattern is compiled on
            // every call.
            return first != null && second != null && Pattern.compile(second).matcher(first).matches();
        default:
            throw new IllegalArgumentException("Unknown function " + name + " in " + expression);
        }
    }

    private BigDecimal number(final Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            // Going through toString keeps a double such as 0.1 as 0.1 rather than its exact
            // binary expansion.
            return new BigDecimal(value.toString());
        } else if (value instanceof String) {
            return (BigDecimal) factory().create((String) value, BigDecimal.class).getValue();
        }
        return null;
    }

    private static boolean truth(final Object value) {
        return value instanceof Boolean ? (Boolean) value : value instanceof String && "true".equalsIgnoreCase((String) value);
    }
}
