/**
 * Groups the package's components into the Gemini family, AI/LLM category, with a custom icon.
 */
@Components(family = "Gemini", categories = "AI/LLM")
@Icon(value = Icon.IconType.CUSTOM, custom = "Gemini")
package org.talend.components.gemini;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
