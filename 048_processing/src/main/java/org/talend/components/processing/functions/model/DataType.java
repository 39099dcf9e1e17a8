package org.talend.components.processing.functions.model;

import java.util.LinkedList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Allows to convert the string dataType into an enum value.
 */
@Slf4j
public enum DataType {
    // Warning: The order below should be choosed carefully in order to make sure a parent type is declared before its
    // subtypes
    ANY,
    /**
     * Each constant registers itself in its parent's subtypes from its constructor, so a parent
     * must already exist when a child is built.
     */
    STRING(ANY),
    BOOLEAN(STRING),
    DATE(STRING),
    UTC_DATETIME(STRING),
    NUMERIC(STRING),
    DOUBLE(NUMERIC),
    INTEGER(NUMERIC),
    FLOAT(NUMERIC);

    private static final long serialVersionUID = 1L;

    private final DataType superType;

    private final List<DataType> subTypes = new LinkedList<>();

    DataType() {
        this(null);
    }

    DataType(DataType superType) {
        this.superType = superType;
        if (superType != null) {
            superType.declareSubType(this);
        }
    }

    void declareSubType(DataType type) {
        subTypes.add(type);
    }

    /**
     * Lookup ignores case, so "string" and "String" both give STRING; null or an unknown name
     * gives null, and only the unknown name logs a warning.
     */
    public static DataType convert(String type) {
        if (type == null) {
            return null;
        }
        try {
            return DataType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            log.warn("Unexpected dataType={}", type);
            return null;
        }
    }
}
