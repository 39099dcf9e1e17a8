/**
 * Registers the package's components in the Ollama family, AI/LLM category, with the custom
 * tOllamaClient icon.
 */
@Components(family = "Ollama", categories = "AI/LLM")
@Icon(value = Icon.IconType.CUSTOM, custom = "tOllamaClient")
package org.talend.components.ollama;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
