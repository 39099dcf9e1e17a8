/*
 * Key names under which DSSLClaudeConfigDictionary stores the model and prompt for template
 * lookup.
 */
package org.talend.components.claude.common;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DSSLCompatibleParameter {

    public static final String MODEL = "model";
    public static final String PROMPT = "prompt";
}
