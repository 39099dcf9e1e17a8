/**
 * Puts the campaign/task components in one family and palette category.
 */
@Components(family = "DataStewardship", categories = "Business/Data Stewardship")
@Icon(value = Icon.IconType.CUSTOM, custom = "DataStewardship-connector")
package org.talend.components.datastewardship;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
