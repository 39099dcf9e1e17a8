/*
 * Maps a JDBC value to Boolean. A number counts only when it is exactly 0 or 1; any other value
 * goes through FieldMapper.map, which keeps null and Boolean and rejects the rest with a
 * ClassCastException naming the field.
 */
package org.talend.components.jdbc.ee.tea.mappers;

import org.talend.sdk.tea.v3.TeaType;

/** BOOLEAN columns, and the 0/1 numbers that stand for them (BIT, TINYINT(1), NUMBER(1)). */
public class BooleanMapper implements FieldMapper<Boolean> {

    /**
     * The static method needs an instance for map and newCastException, which names
     * TeaType.BOOLEAN in its message.
     */
    private static final BooleanMapper INSTANCE = new BooleanMapper();

    private BooleanMapper() {
    }

    @Override
    public TeaType getTargetType() {
        return TeaType.BOOLEAN;
    }

    public static Boolean mapBoolean(final Object fieldAsObject, final String fieldName) {
        if (fieldAsObject instanceof Number) {
            // Compared as a double, so 1, 1L, 1.0 and a BigDecimal 1.00 all read as true, while 2
            // or 0.5 are cast errors.
            final double value = ((Number) fieldAsObject).doubleValue();
            if (value == 0 || value == 1) {
                return value == 1;
            }
            throw INSTANCE.newCastException(fieldName, fieldAsObject.getClass());
        }
        return INSTANCE.map(fieldAsObject, fieldName, Boolean.class);
    }
}
