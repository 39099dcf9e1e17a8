/**
 * Groups this package's components in the JSON family, Data Quality category, with a custom icon.
 */
@Components(family = "JSON", categories = "Data Quality")
@Icon(value = Icon.IconType.CUSTOM, custom = "JSONValidator")
package org.talend.components.json;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
