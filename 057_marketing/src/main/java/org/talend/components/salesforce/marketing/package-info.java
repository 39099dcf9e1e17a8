/**
 * Declares the SalesforceMarketing component family, its Business and Cloud categories and its
 * custom icon for the components in this package.
 */
@Components(family = "SalesforceMarketing", categories = {"Business", "Cloud"})
@Icon(value = Icon.IconType.CUSTOM, custom = "SalesforceMarketing")
package org.talend.components.salesforce.marketing;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
