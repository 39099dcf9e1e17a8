/*
 * Maps JDBC whole numbers to Long. Smaller integer types widen, while BigDecimal and BigInteger
 * must convert exactly. A fraction or a value outside the long range is reported as a
 * ClassCastException naming the field, like any other wrong type. Null and Long pass through
 * FieldMapper.map, which rejects everything else, such as a Double.
 */
package org.talend.components.jdbc.ee.tea.mappers;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.talend.sdk.tea.v3.TeaType;

/** Whole numbers of any JDBC integer type (a decimal only when it has no fraction and fits). */
public class LongMapper implements FieldMapper<Long> {

    private static final LongMapper INSTANCE = new LongMapper();

    private LongMapper() {
    }

    @Override
    public TeaType getTargetType() {
        return TeaType.LONG;
    }

    public static Long mapLong(final Object fieldAsObject, final String fieldName) {
        // These types always fit in a long, so no check is needed.
        if (fieldAsObject instanceof Integer || fieldAsObject instanceof Short || fieldAsObject instanceof Byte) {
            return ((Number) fieldAsObject).longValue();
        }
        try {
            if (fieldAsObject instanceof BigDecimal) {
                // longValueExact accepts 2.0 as 2 but throws for 1.5 or for anything beyond the
                // long range.
                return ((BigDecimal) fieldAsObject).longValueExact();
            }
            if (fieldAsObject instanceof BigInteger) {
                return ((BigInteger) fieldAsObject).longValueExact();
            }
        } catch (final ArithmeticException e) {
            // Fraction and overflow are reported in the same way as a value of the wrong type.
            throw INSTANCE.newCastException(fieldName, fieldAsObject.getClass());
        }
        // Reached for Long (kept), null (kept), and any other type, such as Double or String,
        // which is a cast error.
        return INSTANCE.map(fieldAsObject, fieldName, Long.class);
    }
}
