/**
 * Places every component and action in this package under the GoogleAnalytics family, Business category.
 */
@Components(family = "GoogleAnalytics", categories = "Business")
@Icon(value = Icon.IconType.CUSTOM, custom = "analytics-family")
package org.talend.components.google.analytics;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
