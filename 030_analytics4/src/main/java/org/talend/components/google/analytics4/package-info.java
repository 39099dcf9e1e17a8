/**
 * Groups this package's components into the GoogleAnalytics4 family, under the Business category,
 * with a custom icon.
 */
@Components(family = "GoogleAnalytics4", categories = "Business")
@Icon(value = Icon.IconType.CUSTOM, custom = "analytics-family")
package org.talend.components.google.analytics4;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
