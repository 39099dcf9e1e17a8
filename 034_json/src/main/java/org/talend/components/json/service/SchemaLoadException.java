package org.talend.components.json.service;

import java.io.IOException;

/**
 * Raised when the JSON validator cannot load or build a JSON schema from the
 * provided location (URL or file system), or when the schema file is not a
 * valid JSON document.
 */
public class SchemaLoadException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the underlying parse or I/O failure as the cause so callers can report it.
     */
    public SchemaLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
