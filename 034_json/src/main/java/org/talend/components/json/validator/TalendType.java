package org.talend.components.json.validator;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The studio column types, by their studio id ({@code id_String}, ...).
 */
@Getter
@AllArgsConstructor
public enum TalendType {

    STRING("id_String"),
    BOOLEAN("id_Boolean"),
    INTEGER("id_Integer"),
    LONG("id_Long"),
    DOUBLE("id_Double"),
    FLOAT("id_Float"),
    BYTE("id_Byte"),
    /**
     * Ids match exactly and are case-sensitive; note the lower-case "b" in "id_byte[]".
     */
    BYTES("id_byte[]"),
    SHORT("id_Short"),
    CHARACTER("id_Character"),
    BIG_DECIMAL("id_BigDecimal"),
    DATE("id_Date"),
    OBJECT("id_Object");

    private final String id;

    /**
     * @param id a studio type id
     * @return the type with that id
     * @throws IllegalArgumentException for an unknown id
     */
    public static TalendType get(final String id) {
        // A null id equals no type's id, so it also throws IllegalArgumentException.
        return Arrays.stream(values())
                .filter(t -> t.id.equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported column type " + id));
    }
}
