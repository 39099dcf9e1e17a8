/**
 * Declares the Cyberark component family, listed under Internet/Vault, with its shared icon.
 */
@Components(family = "Cyberark", categories = "Internet/Vault")
@Icon(value = Icon.IconType.CUSTOM, custom = "cyberark")
package org.talend.components.cyberark;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
