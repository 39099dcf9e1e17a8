/*
 * Shared string constants: the default server address, the output column name, and the action
 * names that tie configuration fields to service actions.
 */
package org.talend.components.ollama.common;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class OllamaConstants {

    public static final String DEFAULT_OLLAMA_HOST = "http://localhost:11434/";

    /**
     * The processor writes each generated reply under this column name, and it drops an incoming
     * column of the same name so the new value replaces it.
     */
    public static final String OUTPUTCOLUMN = "outputResult";

    public static final String SUGGEST_MODEL = "SUGGEST_MODEL";

    public static final String HEALTH_CHECK = "OLLAMA_HEALTH_CHECK";

    public static final String TIMEOUT_VALIDATION = "TIMEOUT_VALIDATION";

}
