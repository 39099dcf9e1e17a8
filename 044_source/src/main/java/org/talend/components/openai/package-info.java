/**
 * Every component in this package is grouped under the OpenAI family and the AI/LLM category.
 */
@Components(family = "OpenAI", categories = "AI/LLM")
@Icon(value = Icon.IconType.CUSTOM, custom = "OpenAISource")
package org.talend.components.openai;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
