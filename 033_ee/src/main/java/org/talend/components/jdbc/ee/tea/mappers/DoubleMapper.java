/*
 * Maps any JDBC Number to a Double through doubleValue; a Double is returned as is, null stays
 * null, and a non-number raises a ClassCastException naming the field.
 */
package org.talend.components.jdbc.ee.tea.mappers;

import org.talend.sdk.tea.v3.TeaType;

/** Any JDBC number as a double. */
public class DoubleMapper implements FieldMapper<Double> {

    private static final DoubleMapper INSTANCE = new DoubleMapper();

    private DoubleMapper() {
    }

    @Override
    public TeaType getTargetType() {
        return TeaType.DOUBLE;
    }

    public static Double mapDouble(final Object fieldAsObject, final String fieldName) {
        // Double skips this branch and is returned by map unchanged; a long or BigDecimal with
        // more digits than a double holds is rounded, e.g. 2^53 + 1 becomes 2^53.
        if (fieldAsObject instanceof Number && !(fieldAsObject instanceof Double)) {
            return ((Number) fieldAsObject).doubleValue();
        }
        return INSTANCE.map(fieldAsObject, fieldName, Double.class);
    }
}
