package org.talend.components.salesforce.marketing.common;

import java.util.Arrays;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The enum represents a list of supported operations.
 * See {@link SupportedOperationsForObjectsAndMethods#getObjectTypes(OperationType)}
 */
@AllArgsConstructor
@Getter
public enum OperationType {

    /**
     * Objects supports creating
     */
    CREATE("Create"),

    /**
     * Objects supports retrieving
     */
    RETRIEVE("Retrieve"),

    /**
     * Objects supports deleting
     */
    DELETE("Delete"),

    /**
     * Objects supports updating
     */
    UPDATE("Update"),

    /**
     * Objects supports performing
     */
    PERFORM("Perform"),

    /**
     * Objects supports scheduling
     */
    SCHEDULE("Schedule");

    private final String name;

    /**
     * Matches the display name exactly and case-sensitively, not the constant name; unknown or
     * null input yields null rather than an exception.
     */
    public static OperationType resolve(final String value) {
        return Arrays.stream(values())
                .filter(type -> type.name.equals(value))
                .findFirst()
                .orElse(null);
    }

    /**
     * Every operation except RETRIEVE writes data, so PERFORM and SCHEDULE also count as output.
     */
    public boolean isOutputOperation() {
        return this != RETRIEVE;
    }

    /**
     * Returns an empty set when the CSV lists no object for this operation.
     */
    public Set<String> getObjectTypes() {
        return SupportedOperationsForObjectsAndMethods.getObjectTypes(this);
    }
}
