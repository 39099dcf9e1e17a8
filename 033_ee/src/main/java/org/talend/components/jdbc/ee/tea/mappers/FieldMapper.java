package org.talend.components.jdbc.ee.tea.mappers;

import org.talend.sdk.tea.v3.TeaType;

/**
 * Turns a value read from JDBC into the Java value of one entity API type. The default mapping keeps null and values
 * already of the expected type; anything else is a cast error naming the field.
 */
public interface FieldMapper<T> {

    TeaType getTargetType();

    /**
     * Null stays null and no field is ever defaulted.
     */
    default T map(final Object fieldAsObject, final String fieldName, final Class<T> expectedType) {
        if (fieldAsObject == null) {
            return null;
        }
        if (expectedType.isInstance(fieldAsObject)) {
            return expectedType.cast(fieldAsObject);
        }
        // The message names the field, the JDBC value's class and the target type.
        throw newCastException(fieldName, fieldAsObject.getClass());
    }

    default ClassCastException newCastException(final String fieldName, final Class<?> dbType) {
        return new ClassCastException(String.format("Field '%s': a %s value can't be read as %s", fieldName,
                dbType.getName(), getTargetType()));
    }
}
