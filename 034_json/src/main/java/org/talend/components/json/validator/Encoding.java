/*
 * Lists the charset choices, each paired with the charset name it stands for.
 */
package org.talend.components.json.validator;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Charset Encoding enum
 * 
 */
@Getter
@AllArgsConstructor
public enum Encoding {

    // UTF-8
    UTF8("UTF-8"),

    // ISO8859-15
    ISO_8859_15("ISO-8859-15"),

    // Other
    OTHER("");

    /**
     * Read through the Lombok getter and set only by the generated constructor.
     */
    private String encodingCharsetValue;

}
