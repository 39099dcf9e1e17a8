/*
 * Holds the fixed strings the connector shares: the default base address and version value, the
 * two endpoint paths, JSON request templates with {.config...} and {.input...} placeholders, and
 * DSSL selectors and output expressions that read responses.
 */
package org.talend.components.claude.common;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The private constructor keeps this a constants holder that is never instantiated.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ClaudeConstants {

    public static final String MAX_TOKENS = "max_tokens";
    public static final String CLAUDE_BASE = "https://api.anthropic.com";
    public static final String CLAUDE_VERSION = "2023-06-01";
    public static final String ENDPOINT_MESSAGES = "v1/messages";
    public static final String ENDPOINT_COUNT_TOKENS = "v1/messages/count_tokens";
    public static final String COLUMN_CONTENT = "content";
    /**
     * Default body for the messages endpoint. The placeholder names match the
     * DSSLCompatibleParameter keys, and the user text comes from the input field named like
     * COLUMN_CONTENT. Values land inside JSON quotes, so they must arrive already escaped.
     */
    public static final String JSON_MESSAGES = "{\n" +
            "  \"model\": \"{.config.model}\",\n" +
            "  \"max_tokens\": 1024,\n" +
            "  \"system\": \"{.config.prompt}\",\n" +
            "  \"messages\": [\n" +
            "    {\"role\": \"user\", \"content\": \"{.input.content}\"}\n" +
            "  ]\n" +
            "}";
    /**
     * The same body as JSON_MESSAGES without max_tokens, paired with ENDPOINT_COUNT_TOKENS.
     */
    public static final String JSON_COUNT_TOKENS = "{\n" +
            "  \"model\": \"{.config.model}\",\n" +
            "  \"system\": \"{.config.prompt}\",\n" +
            "  \"messages\": [\n" +
            "    {\"role\": \"user\", \"content\": \"{.input.content}\"}\n" +
            "  ]\n" +
            "}";
    /**
     * Picks the first content block's text from a messages response.
     */
    public static final String SELECTOR_MESSAGES = ".content[0].text";
    /**
     * Picks the token count from a count-tokens response.
     */
    public static final String SELECTOR_COUNT_TOKENS = ".input_tokens";
    public static final String OUTPUT_CONTENT = "{.response.content[0].text}";
    public static final String OUTPUT_ROLE = "{.response.role}";
    public static final String OUTPUT_STOP_REASON = "{.response.stop_reason}";
    /**
     * Index 1 of content supplies the name and input, while OUTPUT_CONTENT reads index 0.
     */
    public static final String OUTPUT_TOOLS = "{.response.content[1].name}";
    public static final String OUTPUT_ARGUMENTS = "{.response.content[1].input}";

}
