/**
 * Registers this package's components under the Bedrock family in two catalogue categories, with a
 * custom icon named Client.
 */
@Components(family = "Bedrock", categories = {"AI/LLM/Amazon", "Cloud/Amazon"})
@Icon(value = Icon.IconType.CUSTOM, custom = "Client")
package org.talend.components.bedrock;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
