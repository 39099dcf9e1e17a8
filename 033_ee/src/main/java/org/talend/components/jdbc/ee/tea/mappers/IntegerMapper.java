/*
 * Converts database values to Integer for the INTEGER target type, narrowing Long and Short
 * directly and passing every other value to FieldMapper's map through one shared instance.
 */
package org.talend.components.jdbc.ee.tea.mappers;

import org.talend.sdk.tea.v3.TeaType;

public class IntegerMapper implements FieldMapper<Integer> {
    private static final IntegerMapper INSTANCE = new IntegerMapper();
    
    private IntegerMapper(){}

    @Override
    public TeaType getTargetType() {
        return TeaType.INTEGER;
    }
    
    public static Integer mapInteger(final Object fieldAsObject, final String fieldName){
        if(fieldAsObject instanceof Long){
            // Math.toIntExact throws ArithmeticException when the Long is outside int range, e.g.
            // 3000000000L.
            return Math.toIntExact((Long) fieldAsObject);
        }else if(fieldAsObject instanceof Short){
            return ((Short) fieldAsObject).intValue();
        }
        return INSTANCE.map(fieldAsObject, fieldName, Integer.class);
    }
}
