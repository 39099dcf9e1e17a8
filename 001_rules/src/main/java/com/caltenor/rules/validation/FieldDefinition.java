package com.caltenor.rules.validation;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A field a rule condition reads and its declared type ("number", "text", "generic", "boolean", "date").
 */
@AllArgsConstructor
@Data
public class FieldDefinition {

    String field;

    /**
     * Free text; nothing in this class checks it against the listed names.
     */
    String type;
}
