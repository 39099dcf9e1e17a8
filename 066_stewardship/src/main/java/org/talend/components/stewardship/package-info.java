/**
 * Declares the component family, its Business/Data Stewardship category and a custom icon for this
 * package.
 */
@Components(family = "QlikDataStewardship", categories = "Business/Data Stewardship")
@Icon(value = Icon.IconType.CUSTOM, custom = "Qlik")
package org.talend.components.stewardship;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
