/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.parser.model.ExprNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.selector.interpreter.SelectorInterpreterException;

/** Evaluates a parsed script on an input datum, reading and building values through the host's adapters. */
public class MqlEvaluator implements MqlFunction {

    private final MqlInterpreterContext context;

    private final ScriptNode script;

    private final String inputName;

    private final MqlSchema inputSchema;

    private MqlDatum root;

    /** Where names are looked up: the current item, the enclosing ones, and FROM aliases. */
    private static final class Scope {

        final Scope parent;

        final MqlDatum datum;

        final String alias;

        Scope(final Scope parent, final MqlDatum datum, final String alias) {
            this.parent = parent;
            this.datum = datum;
            this.alias = alias;
        }
    }

    public MqlEvaluator(final MqlInterpreterContext context, final ScriptNode script, final String inputName,
            final MqlSchema inputSchema) {
        this.context = context;
        this.script = script;
        this.inputName = inputName;
        this.inputSchema = inputSchema;
    }

    @Override
    public MqlDatum apply(final MqlDatum input) {
        context.getExecutionStatus().clear();
        applyAnnotations();
        root = input.getMqlSchema() == null && inputSchema != null ? new SingleMqlDatum(context, input.getValue(), inputSchema) : input;
        return eval(script.getBody(), new Scope(null, root, null));
    }

    private void applyAnnotations() {
        final List<String> known = context.getInterpreterConfig() == null ? List.of()
                : context.getInterpreterConfig().getExtraAnnotations().stream().map(DsqlAnnotationDef::getName)
                        .map(n -> n.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        for (ScriptNode.Annotation annotation : script.getAnnotations()) {
            final String name = annotation.getName().toLowerCase(Locale.ROOT);
            if (!known.contains(name)) {
                throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.unknownAnnotation", annotation.getName()));
            }
            if (name.equals("contextvariable") && annotation.getParams().get("name") != null) {
                context.getExprLangContext().getVariables().put(String.valueOf(annotation.getParams().get("name")),
                        annotation.getParams().get("value"));
            }
        }
    }

    private DatumAdapter adapter() {
        return context.getDatumConfig().getDatumAdapter();
    }

    private MqlDatumBuilder builder() {
        return context.getDatumConfig().getMqlDatumBuilder();
    }

    private MqlDatum datum(final Object value, final MqlSchema schema) {
        return new SingleMqlDatum(context, value, schema);
    }

    private MqlDatum missing(final String path) {
        if (script.isStrictPaths()) {
            throw new SelectorInterpreterException(Messages.getMessage("MqlInterpreter.unknownPath", path));
        }
        context.getExecutionStatus().add(SeverityLevel.WARN, Messages.getMessage("MqlInterpreter.unknownPath", path));
        return MissingDatum.INSTANCE;
    }

    private MqlDatum eval(final ExprNode node, final Scope scope) {
        if (node instanceof ExprNode.Literal) {
            final Object value = ((ExprNode.Literal) node).getValue();
            return datum(value, schemaOf(value));
        } else if (node instanceof ExprNode.Path) {
            final ExprNode.Path path = (ExprNode.Path) node;
            return path.getBase() == null ? resolve(path.getName(), scope) : field(eval(path.getBase(), scope), path.getName(), node);
        } else if (node instanceof ExprNode.Index) {
            return index((ExprNode.Index) node, scope);
        } else if (node instanceof ExprNode.Call) {
            return call((ExprNode.Call) node, scope);
        } else if (node instanceof ExprNode.Binary) {
            return binary((ExprNode.Binary) node, scope);
        } else if (node instanceof ExprNode.Unary) {
            final ExprNode.Unary unary = (ExprNode.Unary) node;
            final Object value = eval(unary.getOperand(), scope).getValue();
            final Object result = "NOT".equals(unary.getOperator()) ? (Object) !truth(value) : arithmetic("-", 0, value);
            return datum(result, schemaOf(result));
        } else if (node instanceof ExprNode.RecordCons) {
            final ExprNode.RecordCons record = (ExprNode.RecordCons) node;
            final List<MqlDatum> values = new ArrayList<>();
            record.getValues().forEach(v -> values.add(eval(v, scope)));
            return buildRecord(record.getNames(), values);
        } else if (node instanceof ExprNode.ArrayCons) {
            return buildArray(((ExprNode.ArrayCons) node).getItems().stream().map(i -> eval(i, scope))
                    .filter(d -> !MissingDatum.isMissingDatum(d)).collect(Collectors.toList()));
        }
        return query((ExprNode.Query) node, scope);
    }

    // ---- paths

    private MqlDatum resolve(final String name, final Scope scope) {
        for (Scope s = scope; s != null; s = s.parent) {
            if (name.equals(s.alias)) {
                return s.datum;
            }
        }
        if (!inputName.isEmpty() && name.equals(inputName)) {
            return root;
        }
        for (Scope s = scope; s != null; s = s.parent) {
            if (hasField(s.datum, name)) {
                return field(s.datum, name, null);
            }
        }
        return missing(name);
    }

    private boolean hasField(final MqlDatum datum, final String name) {
        if (MissingDatum.isMissingDatum(datum) || datum.getValue() == null || !adapter().isRecord(datum.getValue())) {
            return false;
        }
        if (datum.getMqlSchema() instanceof org.talend.maplang.mql.schema.impl.RecordMqlSchema) {
            return ((org.talend.maplang.mql.schema.impl.RecordMqlSchema) datum.getMqlSchema()).getField(name) != null;
        }
        try {
            adapter().getRecordFieldValue(datum.getValue(), name);
            return true;
        } catch (MqlDatumException e) {
            return false;
        }
    }

    private MqlDatum field(final MqlDatum base, final String name, final ExprNode node) {
        final String path = node == null ? name : node.toString();
        if (MissingDatum.isMissingDatum(base) || base.getValue() == null) {
            return MissingDatum.INSTANCE;
        }
        final Object value = base.getValue();
        if (adapter().isArray(value)) {
            final List<MqlDatum> items = new ArrayList<>();
            for (MqlDatum item : items(base)) {
                final MqlDatum result = field(item, name, node);
                if (!MissingDatum.isMissingDatum(result)) {
                    items.add(result);
                }
            }
            return buildArray(items);
        }
        if (!hasField(base, name)) {
            return missing(path);
        }
        MqlSchema schema = null;
        if (base.getMqlSchema() instanceof org.talend.maplang.mql.schema.impl.RecordMqlSchema) {
            final MqlSchemaField field = ((org.talend.maplang.mql.schema.impl.RecordMqlSchema) base.getMqlSchema()).getField(name);
            schema = field.getSchema();
        }
        final Object fieldValue = adapter().adaptToMql(adapter().getRecordFieldValue(value, name), schema, false);
        if (schema == null) {
            schema = context.getMqlSchemaForValue(fieldValue, MqlSchemaKind.IN);
        }
        return datum(fieldValue, schema);
    }

    private List<MqlDatum> items(final MqlDatum array) {
        final MqlSchema itemSchema = array.getMqlSchema() instanceof ArrayMqlSchema ? ((ArrayMqlSchema) array.getMqlSchema()).getItemSchema() : null;
        final List<MqlDatum> result = new ArrayList<>();
        for (Object item : adapter().getArrayAsList(array.getValue())) {
            final Object value = adapter().adaptToMql(item, itemSchema, false);
            final MqlSchema schema = value != null && (itemSchema == null || adapter().hasMqlSchema(value))
                    ? context.getMqlSchemaForValue(value, MqlSchemaKind.IN) : itemSchema;
            result.add(datum(value, schema));
        }
        return result;
    }

    private MqlDatum index(final ExprNode.Index node, final Scope scope) {
        final MqlDatum base = eval(node.getBase(), scope);
        final Object index = eval(node.getIndex(), scope).getValue();
        if (index instanceof String) {
            return field(base, (String) index, node);
        }
        if (MissingDatum.isMissingDatum(base) || base.getValue() == null || !adapter().isArray(base.getValue())
                || !(index instanceof Number)) {
            return missing(node.toString());
        }
        final List<MqlDatum> items = items(base);
        final int i = ((Number) index).intValue();
        return i >= 0 && i < items.size() ? items.get(i) : missing(node.toString());
    }

    // ---- queries and constructors

    private MqlDatum query(final ExprNode.Query query, final Scope scope) {
        if (query.getFrom() == null) {
            if (query.getWhere() != null && !truth(eval(query.getWhere(), scope).getValue())) {
                return buildArray(List.of());
            }
            return query.getSelect() == null ? scope.datum : eval(query.getSelect(), scope);
        }
        final MqlDatum source = eval(query.getFrom(), scope);
        if (MissingDatum.isMissingDatum(source) || source.getValue() == null) {
            return buildArray(List.of());
        }
        final boolean single = !adapter().isArray(source.getValue());
        final List<MqlDatum> results = new ArrayList<>();
        for (MqlDatum item : single ? List.of(source) : items(source)) {
            final Scope itemScope = new Scope(scope, item, query.getAlias());
            if (query.getWhere() != null && !truth(eval(query.getWhere(), itemScope).getValue())) {
                continue;
            }
            final MqlDatum result = query.getSelect() == null ? item : eval(query.getSelect(), itemScope);
            if (!MissingDatum.isMissingDatum(result)) {
                results.add(result);
            }
        }
        if (results.isEmpty() && query.getSelect() instanceof ExprNode.RecordCons) {
            // nothing matched: the list's items are still the SELECT's records
            final List<String> names = ((ExprNode.RecordCons) query.getSelect()).getNames();
            return buildArray(results, buildRecord(names, Collections.nCopies(names.size(), datum(null, schemaOf(null)))).getMqlSchema());
        }
        return single && results.size() == 1 ? results.get(0) : buildArray(results);
    }

    private MqlDatum buildRecord(final List<String> names, final List<MqlDatum> values) {
        final List<MqlSchemaField> fields = new ArrayList<>();
        final Map<String, MqlSchemaField> byName = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            if (!MissingDatum.isMissingDatum(values.get(i))) {
                final MqlSchemaField field = new MqlSchemaField(names.get(i), null, values.get(i).getMqlSchema(), true);
                fields.add(field);
                byName.put(names.get(i), field);
            }
        }
        final RecordMqlSchema schema = new RecordMqlSchema("Record", fields);
        schema.attach(context, null);
        final MqlDatumBuilder.RecordDatumBuilder record = builder().getRecordDatumBuilder(schema, context);
        for (int i = 0; i < names.size(); i++) {
            record.addField(names.get(i), values.get(i), byName.get(names.get(i)));
        }
        return record.build();
    }

    private MqlDatum buildArray(final List<MqlDatum> items) {
        return buildArray(items, itemSchema(items));
    }

    private MqlDatum buildArray(final List<MqlDatum> items, final MqlSchema itemSchema) {
        final ArrayMqlSchema schema = new ArrayMqlSchema(itemSchema);
        schema.attach(context, null);
        final MqlDatumBuilder.ArrayMapDatumBuilder array = builder().getArrayMapDatumBuilder(schema, context);
        items.forEach(array::addItem);
        return array.build();
    }

    /** The item schema of a list: records' fields are merged (all optional), else the first item's schema. */
    private MqlSchema itemSchema(final List<MqlDatum> items) {
        final List<MqlSchema> schemas = items.stream().map(MqlDatum::getMqlSchema).filter(Objects::nonNull).collect(Collectors.toList());
        if (schemas.isEmpty()) {
            return schemaOf(null);
        }
        if (schemas.size() == 1 || !schemas.stream().allMatch(s -> s.getSchemaType() == SchemaType.RECORD)) {
            return schemas.get(0);
        }
        final Map<String, MqlSchemaField> fields = new LinkedHashMap<>();
        for (MqlSchema s : schemas) {
            for (MqlSchemaField f : ((org.talend.maplang.mql.schema.impl.RecordMqlSchema) s).getFields()) {
                fields.putIfAbsent(f.getName(), new MqlSchemaField(f.getName(), f.getOriginalName(), f.getSchema(), true));
            }
        }
        final RecordMqlSchema merged = new RecordMqlSchema("Record", new ArrayList<>(fields.values()));
        merged.attach(context, null);
        return merged;
    }

    // ---- operators

    private MqlDatum binary(final ExprNode.Binary node, final Scope scope) {
        final String op = node.getOperator();
        final Object left = eval(node.getLeft(), scope).getValue();
        final Object result;
        if ("AND".equals(op)) {
            result = truth(left) && truth(eval(node.getRight(), scope).getValue());
        } else if ("OR".equals(op)) {
            result = truth(left) || truth(eval(node.getRight(), scope).getValue());
        } else {
            final Object right = eval(node.getRight(), scope).getValue();
            result = op.length() == 1 && "+-*/%".contains(op) ? arithmetic(op, left, right) : compare(op, left, right);
        }
        return datum(result, schemaOf(result));
    }

    private boolean truth(final Object value) {
        return value != null && (Boolean) Conversions.convert(value, SchemaType.BOOLEAN);
    }

    private static boolean floating(final Object n) {
        return n instanceof Double || n instanceof Float;
    }

    private static BigDecimal decimal(final Object n) {
        return n instanceof BigDecimal ? (BigDecimal) n : floating(n) ? BigDecimal.valueOf(((Number) n).doubleValue())
                : BigDecimal.valueOf(((Number) n).longValue());
    }

    static Object arithmetic(final String op, final Object a, final Object b) {
        if (a == null || b == null) {
            return null;
        }
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return Conversions.convert(a, SchemaType.STRING) + (String) Conversions.convert(b, SchemaType.STRING);
        }
        if (!(a instanceof Number) || !(b instanceof Number)) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.badOperand", op, a, b));
        }
        if ("/%".contains(op) && decimal(b).signum() == 0) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.divisionByZero"));
        }
        if (floating(a) || floating(b)) {
            final double x = ((Number) a).doubleValue();
            final double y = ((Number) b).doubleValue();
            return op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : op.equals("/") ? x / y : x % y;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            final BigDecimal x = decimal(a);
            final BigDecimal y = decimal(b);
            return op.equals("+") ? x.add(y) : op.equals("-") ? x.subtract(y) : op.equals("*") ? x.multiply(y)
                    : op.equals("/") ? x.divide(y, MathContext.DECIMAL64) : x.remainder(y);
        }
        final long x = ((Number) a).longValue();
        final long y = ((Number) b).longValue();
        final long r;
        try {
            r = op.equals("+") ? Math.addExact(x, y) : op.equals("-") ? Math.subtractExact(x, y)
                    : op.equals("*") ? Math.multiplyExact(x, y) : op.equals("/") ? x / y : x % y;
        } catch (ArithmeticException e) {
            return arithmetic(op, decimal(a), decimal(b));
        }
        return !(a instanceof Long) && !(b instanceof Long) && r == (int) r ? (Object) (int) r : (Object) r;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object compare(final String op, final Object a, final Object b) {
        final int c;
        if (a instanceof Number && b instanceof Number) {
            c = decimal(a).compareTo(decimal(b));
        } else if (a == null || b == null || !a.getClass().equals(b.getClass()) || !(a instanceof Comparable)) {
            final boolean equal = Objects.equals(a, b);
            return op.equals("==") ? equal : op.equals("!=") ? !equal : false;
        } else {
            c = ((Comparable) a).compareTo(b);
        }
        switch (op) {
        case "==":
            return c == 0;
        case "!=":
            return c != 0;
        case "<":
            return c < 0;
        case "<=":
            return c <= 0;
        case ">":
            return c > 0;
        default:
            return c >= 0;
        }
    }

    // ---- functions

    private MqlDatum call(final ExprNode.Call node, final Scope scope) {
        final List<Object> args = node.getArgs().stream().map(a -> eval(a, scope).getValue()).collect(Collectors.toList());
        final String name = node.getName().toLowerCase(Locale.ROOT);
        final SchemaType target = Conversions.target(name);
        if (target != null) {
            checkArgs(node.getName(), 1, args.size());
            return datum(Conversions.convert(args.get(0), target), primitive(target));
        }
        if (name.equals("concatwith")) {
            if (args.isEmpty()) {
                throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.wrongArgCount", node.getName(), 1, 0));
            }
            final String separator = String.valueOf(args.get(0));
            final String result = args.stream().skip(1).filter(Objects::nonNull).map(v -> (String) Conversions.convert(v, SchemaType.STRING))
                    .collect(Collectors.joining(separator));
            return datum(result, primitive(SchemaType.STRING));
        }
        final ExprLangContext exprLangContext = context.getExprLangContext();
        final ExprLangFunction function = exprLangContext.getFunctions().get(name);
        final Object result;
        if (function != null) {
            result = function.call(exprLangContext, args.toArray());
        } else if (node.getName().contains(".")) {
            if (!exprLangContext.isJavaCallAllowed()) {
                throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.javaCallNotAllowed", node.getName()));
            }
            result = javaCall(node.getName(), args);
        } else {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.unknownFunction", node.getName()));
        }
        return datum(result, schemaOf(result));
    }

    private static void checkArgs(final String name, final int expected, final int actual) {
        if (expected != actual) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.wrongArgCount", name, expected, actual));
        }
    }

    /** "pkg.Class.method(args)": a public static method whose parameters take the arguments. */
    private static Object javaCall(final String qualifiedName, final List<Object> args) {
        final int dot = qualifiedName.lastIndexOf('.');
        try {
            final Class<?> type = Class.forName(qualifiedName.substring(0, dot));
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(qualifiedName.substring(dot + 1)) || !Modifier.isStatic(method.getModifiers())
                        || method.getParameterCount() != args.size()) {
                    continue;
                }
                final Object[] values = new Object[args.size()];
                boolean fits = true;
                for (int i = 0; i < values.length && fits; i++) {
                    values[i] = Conversions.toJava(args.get(i), method.getParameterTypes()[i]);
                    fits = values[i] != Conversions.NO_FIT;
                }
                if (fits) {
                    return method.invoke(null, values);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.unknownFunction", qualifiedName), e);
        }
        throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.unknownFunction", qualifiedName));
    }

    // ---- schemas of computed values

    private MqlSchema primitive(final SchemaType type) {
        return new PrimitiveMqlSchema(type).attach(context, null);
    }

    private MqlSchema schemaOf(final Object value) {
        if (value == null || value instanceof String) {
            return primitive(SchemaType.STRING);
        } else if (value instanceof Integer) {
            return primitive(SchemaType.INTEGER);
        } else if (value instanceof Long) {
            return primitive(SchemaType.LONG);
        } else if (value instanceof Float) {
            return primitive(SchemaType.FLOAT);
        } else if (value instanceof Double) {
            return primitive(SchemaType.DOUBLE);
        } else if (value instanceof BigDecimal) {
            return new PrimitiveMqlSchema(SchemaType.DECIMAL, Math.max(0, ((BigDecimal) value).scale())).attach(context, null);
        } else if (value instanceof Boolean) {
            return primitive(SchemaType.BOOLEAN);
        } else if (value instanceof byte[]) {
            return primitive(SchemaType.BYTES);
        } else if (value instanceof OffsetDateTime || value instanceof ZonedDateTime) {
            return primitive(SchemaType.DATETIME);
        } else if (value instanceof LocalDate) {
            return primitive(SchemaType.DATE);
        } else if (value instanceof LocalTime) {
            return primitive(SchemaType.TIME);
        }
        return context.getMqlSchemaForValue(value, MqlSchemaKind.OUT);
    }
}
