package org.talend.components.semanticmatch.handler.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * A field of a collection: name, data type name, key/auto-id flags and type parameters (dim, max_length, ...).
 */
@Value
@Builder
public class FieldInfo {

    String name;

    /**
     * Type name as shown in the field suggestions, e.g. "VarChar" or "FloatVector".
     */
    String dataType;

    boolean primaryKey;

    boolean autoId;

    /**
     * Values are strings, e.g. dim "3".
     */
    Map<String, String> typeParams;
}
