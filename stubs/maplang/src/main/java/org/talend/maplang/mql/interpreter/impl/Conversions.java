/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl;

import java.math.BigDecimal;
import java.util.Map;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;

/** The to*() casts of the language and the argument fitting of java calls. */
final class Conversions {

    static final Object NO_FIT = new Object();

    private static final Map<String, SchemaType> CASTS = Map.of("toboolean", SchemaType.BOOLEAN, "tointeger", SchemaType.INTEGER,
            "tolong", SchemaType.LONG, "tofloat", SchemaType.FLOAT, "todouble", SchemaType.DOUBLE, "tostring", SchemaType.STRING);

    private Conversions() {
    }

    /** The type a cast function name converts to, or null. */
    static SchemaType target(final String lowerCaseName) {
        return CASTS.get(lowerCaseName);
    }

    static Object convert(final Object value, final SchemaType type) {
        if (value == null) {
            return null;
        }
        if (type == SchemaType.STRING) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }
        if (type == SchemaType.BOOLEAN) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return new BigDecimal(value.toString()).signum() != 0;
            }
            final String text = value.toString().trim();
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                return Boolean.valueOf(text);
            }
            throw cannot(value, type);
        }
        final BigDecimal number;
        if (value instanceof Number) {
            number = new BigDecimal(value.toString());
        } else if (value instanceof Boolean) {
            number = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        } else {
            try {
                number = new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                throw cannot(value, type);
            }
        }
        switch (type) {
        case INTEGER:
            return number.intValue();
        case LONG:
            return number.longValue();
        case FLOAT:
            return number.floatValue();
        default:
            return number.doubleValue();
        }
    }

    private static MqlInterpreterException cannot(final Object value, final SchemaType type) {
        return new MqlInterpreterException(Messages.getMessage("MqlInterpreter.cannotConvert", value, type));
    }

    /** The argument as the given parameter type, or NO_FIT. */
    static Object toJava(final Object value, final Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? NO_FIT : null;
        }
        try {
            if (type == int.class || type == Integer.class) {
                return value instanceof Number || value instanceof String ? convert(value, SchemaType.INTEGER) : NO_FIT;
            } else if (type == long.class || type == Long.class) {
                return value instanceof Number || value instanceof String ? convert(value, SchemaType.LONG) : NO_FIT;
            } else if (type == double.class || type == Double.class) {
                return value instanceof Number ? convert(value, SchemaType.DOUBLE) : NO_FIT;
            } else if (type == float.class || type == Float.class) {
                return value instanceof Number ? convert(value, SchemaType.FLOAT) : NO_FIT;
            } else if (type == boolean.class || type == Boolean.class) {
                return value instanceof Boolean ? value : NO_FIT;
            }
        } catch (MqlInterpreterException e) {
            return NO_FIT;
        }
        return type.isInstance(value) ? value : type == String.class || type == CharSequence.class ? value.toString() : NO_FIT;
    }
}
