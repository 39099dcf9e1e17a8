/**
 * Registers this package's components under the ClaudeAI family, in the AI/LLM category, with a
 * custom icon.
 */
@Components(family = "ClaudeAI", categories = "AI/LLM")
@Icon(value = Icon.IconType.CUSTOM, custom = "Claude")
package org.talend.components.claude;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
