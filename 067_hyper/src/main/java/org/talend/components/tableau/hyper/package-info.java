/**
 * Registers this package's components under the Tableau family, in the Business Intelligence
 * category, with a custom icon.
 */
@Components(family = "Tableau", categories = "Business Intelligence")
@Icon(value = Icon.IconType.CUSTOM, custom = "Tableau")
package org.talend.components.tableau.hyper;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
