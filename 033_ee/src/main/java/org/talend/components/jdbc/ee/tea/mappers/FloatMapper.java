package org.talend.components.jdbc.ee.tea.mappers;

import org.talend.sdk.tea.v3.TeaType;

/** Any JDBC number as a float (REAL columns come as Float, FLOAT ones often as Double). */
public class FloatMapper implements FieldMapper<Float> {

    private static final FloatMapper INSTANCE = new FloatMapper();

    private FloatMapper() {
    }

    @Override
    public TeaType getTargetType() {
        return TeaType.FLOAT;
    }

    public static Float mapFloat(final Object fieldAsObject, final String fieldName) {
        // Double and BigDecimal narrow to float and can lose precision or overflow, e.g. 1e300
        // gives Infinity.
        if (fieldAsObject instanceof Number && !(fieldAsObject instanceof Float)) {
            return ((Number) fieldAsObject).floatValue();
        }
        return INSTANCE.map(fieldAsObject, fieldName, Float.class);
    }
}
