/*
 * Maps a database value to a java.util.UUID for the UUID target type. UUID instances pass through,
 * and anything else is converted through its toString text, which must match the canonical
 * 8-4-4-4-12 hexadecimal form. Text that does not match raises the mapper's cast exception, and
 * null maps to null.
 */
package org.talend.components.jdbc.ee.tea.mappers;

import java.util.UUID;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.tea.v3.TeaType;

@Slf4j
public class UuidMapper implements FieldMapper<UUID> {

    private static final UuidMapper INSTANCE = new UuidMapper();

    private UuidMapper() {

    }

    @Override
    public TeaType getTargetType() {
        return TeaType.UUID;
    }

    @Override
    public UUID map(final Object fieldAsObject, final String fieldName, final Class<UUID> expectedType) {
        if (fieldAsObject == null) {
            return null;
        }

        if (fieldAsObject instanceof UUID) {
            return (UUID) fieldAsObject;
        }

        // The regex check comes before UUID.fromString, which on its own accepts shorter hex
        // groups; only full-length hyphenated text gets through.
        if (!UUID_REGEX.matcher(fieldAsObject.toString()).matches()) {
            final Class dbType = fieldAsObject.getClass();

            throw newCastException(fieldName, dbType);
        }
        // Hex digits may be upper or lower case; the resulting UUID compares the same either way.
        return UUID.fromString(fieldAsObject.toString());
    }

    public static UUID mapUuid(final Object fieldAsObject, final String fieldName) {
        return INSTANCE.map(fieldAsObject, fieldName, UUID.class);
    }

    /**
     * Anchored at both ends and requiring exactly 32 hex digits in 8-4-4-4-12 groups, so braces,
     * surrounding spaces or missing hyphens are rejected.
     */
    private final static Pattern UUID_REGEX =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

}
