/**
 * The CCP REST components of the Cyberark family (built apart from the local credential-provider module, which has
 * its own package-info for the same package).
 */
@Components(family = "Cyberark", categories = "Internet/Vault")
@Icon(value = Icon.IconType.CUSTOM, custom = "cyberark")
package org.talend.components.cyberark;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
