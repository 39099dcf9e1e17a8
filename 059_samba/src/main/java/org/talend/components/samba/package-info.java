/**
 * Declares the Samba component family with its custom icon.
 */
@Components(family = "Samba")
@Icon(value = Icon.IconType.CUSTOM, custom = "Samba")
package org.talend.components.samba;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
