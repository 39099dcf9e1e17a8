/**
 * Declares the Qlik component family for this package, listed under Cloud/Qlik with a custom icon.
 */
@Components(family = "Qlik", categories = "Cloud/Qlik")
@Icon(value = Icon.IconType.CUSTOM, custom = "Qlik")
package org.talend.components.qlik;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
