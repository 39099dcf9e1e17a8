package org.talend.components.json.validator;

import static lombok.AccessLevel.PRIVATE;

import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.record.Schema.Type;

/**
 * TalendTypeAndTckTypeConverter. Provides methods to convert one type to an
 * other: convertTalendType2TckType() methods convert Talend types to TCK types.
 */
@NoArgsConstructor(access = PRIVATE)
public class TalendTypeAndTckTypeConverter {

    /**
     * TalendType to TCK type converter.
     * 
     * @param talendType the Talend type to convert
     * @return the TCK type corresponding to the talendType
     */
    public static Type convertTalendType2TckType(TalendType talendType) {
        // Byte, short and integer all widen to INT; character and object become STRING.
        switch (talendType) {
            case STRING:
                return Type.STRING;
            case BOOLEAN:
                return Type.BOOLEAN;
            case INTEGER:
                return Type.INT;
            case LONG:
                return Type.LONG;
            case DOUBLE:
                return Type.DOUBLE;
            case FLOAT:
                return Type.FLOAT;
            case BYTE:
                return Type.INT;
            case BYTES:
                return Type.BYTES;
            case SHORT:
                return Type.INT;
            case CHARACTER:
                return Type.STRING;
            case BIG_DECIMAL:
                return Type.DECIMAL;
            case DATE:
                return Type.DATETIME;
            case OBJECT:
                return Type.STRING;
        }

        // Reached only for an enum constant with no case above; a null type throws
        // NullPointerException at the switch instead.
        throw new UnsupportedOperationException("Unrecognized type " + talendType);
    }

}
