/*
 * Holds the fixed strings for calling the Gemini REST API. These are the base URL, the API version
 * and the endpoint suffixes that Utils joins into a request URL, plus default JSON request bodies
 * and DSSL expressions that pick fields out of the response.
 */
package org.talend.components.gemini.common;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GeminiConstants {

    public static final String GEMINI_BASE = "https://generativelanguage.googleapis.com";

    public static final String GEMINI_VERSION = "v1beta";

    /**
     * Suffixes start with a colon because they are appended directly after the model name, giving
     * for example v1beta/models/m:generateContent.
     */
    public static final String ENDPOINT_GENERATE_CONTENT = ":generateContent";

    public static final String ENDPOINT_COUNT_TOKENS = ":countTokens";

    public static final String ENDPOINT_EMBED_CONTENT = ":embedContent";

    public static final String COLUMN_CONTENT = "content";

    /**
     * The {.config.prompt} placeholder matches the prompt key of DSSLGeminiConfigDictionary, whose
     * values are already JSON-escaped, so the placeholder sits inside quotes.
     */
    public static final String JSON_GENERATE = "{\n"
            + "    \"system_instruction\": {\n"
            + "      \"parts\": [\n"
            + "        {\n"
            + "          \"text\": \"{.config.prompt}\"\n"
            + "        }\n"
            + "      ]\n"
            + "    },\n"
            + "    \"contents\": [\n"
            + "      {\n"
            + "        \"parts\": [\n"
            + "          {\n"
            + "            \"text\": \"{.input.content}\"\n"
            + "          }\n"
            + "        ]\n"
            + "      }\n"
            + "    ]\n"
            + "  }";

    /**
     * Unlike the other two bodies, this one also names the model, taken from the config model
     * value.
     */
    public static final String JSON_EMBED = "{\"model\": \"{.config.model}\",\n"
            + "     \"content\": {\"parts\":[{\"text\": \"{.input.content}\"}]}\n"
            + "}";

    public static final String JSON_COUNT_TOKENS = "{\n"
            + "    \"contents\": [\n"
            + "      {\n"
            + "        \"parts\": [\n"
            + "          {\n"
            + "            \"text\": \"{.input.content}\"\n"
            + "          }\n"
            + "        ]\n"
            + "      }\n"
            + "    ]\n"
            + "  }";

    /**
     * Takes the text of every part of the first candidate only; any other candidates are dropped.
     */
    public static final String SELECTOR_GENERATE = ".candidates[0].content.parts[*].text";

    public static final String SELECTOR_COUNT_TOKENS = ".totalTokens";

    public static final String SELECTOR_EMBED = ".embedding";

    public static final String SELECTOR_TOOL = ".candidates[0]";

    /**
     * The paths under .response, content and finishReason, are fields of a single candidate, the
     * object that SELECTOR_TOOL picks out.
     */
    public static final String OUTPUT_CONTENT = "{.response.content.parts[*].text}";

    public static final String OUTPUT_ROLE = "{.response.content.role}";

    public static final String OUTPUT_STOP_REASON = "{.response.finishReason}";

    /**
     * The [*] wildcard collects the name of each function call across all parts.
     */
    public static final String OUTPUT_TOOLS = "{.response.content.parts[*].functionCall.name}";

    public static final String OUTPUT_ARGUMENTS = "{.response.content.parts[*].functionCall.args}";

}
