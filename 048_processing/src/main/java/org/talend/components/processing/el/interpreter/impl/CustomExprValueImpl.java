package org.talend.components.processing.el.interpreter.impl;

import java.math.BigDecimal;

import org.talend.maplang.el.interpreter.api.ExprValue;

/**
 * A value given to the filter interpreter. Built from a text and a target class, it holds the text
 * converted to that class (numbers through BigDecimal, booleans from "true"/"false"), or null when the
 * text does not convert.
 */
public class CustomExprValueImpl implements ExprValue {

    private final Object value;

    public CustomExprValueImpl(final Object value) {
        this.value = value;
    }

    public CustomExprValueImpl(final String value, final Class<?> type) {
        this.value = convert(value, type);
    }

    private static Object convert(final String text, final Class<?> type) {
        // A null text, a null target type or a text already of the target class is kept as given.
        if (text == null || type == null || type.isInstance(text)) {
            return text;
        }
        if (Boolean.class == type || boolean.class == type) {
            return "true".equalsIgnoreCase(text.trim()) ? Boolean.TRUE : "false".equalsIgnoreCase(text.trim()) ? Boolean.FALSE : null;
        }
        // Only numeric and primitive targets go on to parsing; any other class gives null.
        if (!Number.class.isAssignableFrom(type) && !type.isPrimitive()) {
            return null;
        }
        final BigDecimal number;
        try {
            number = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Long and int must convert exactly: "1.0" gives 1, but "1.5" or a value out of range
        // gives null instead of a truncated number.
        try {
            if (Long.class == type || long.class == type) {
                return number.longValueExact();
            } else if (Integer.class == type || int.class == type) {
                return number.intValueExact();
            }
        } catch (ArithmeticException e) {
            return null;
        }
        if (Double.class == type || double.class == type) {
            return number.doubleValue();
        }
        // Any other numeric target gets the BigDecimal itself.
        return number;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
