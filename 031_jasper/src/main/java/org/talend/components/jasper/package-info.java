/**
 * Declares the Jasper component family, its Business Intelligence category and its custom icon.
 */
@Components(family = "Jasper", categories = "Business Intelligence")
@Icon(value = Icon.IconType.CUSTOM, custom = "jasper")
package org.talend.components.jasper;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
