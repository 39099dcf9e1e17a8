package org.talend.components.gemini.common;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Keys of the configuration values exposed to DSSL expressions.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DSSLCompatibleParameter {

    /**
     * Same key as the {.config.model} placeholder in GeminiConstants.JSON_EMBED.
     */
    public static final String MODEL = "model";

    public static final String PROMPT = "prompt";

}
