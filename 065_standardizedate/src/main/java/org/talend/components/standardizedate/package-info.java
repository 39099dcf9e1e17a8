/**
 * Registers this package's components under the Standardize family and Data Quality category, with
 * the custom StandardizeDate icon.
 */
@Components(family = "Standardize", categories = "Data Quality")
@Icon(value = Icon.IconType.CUSTOM, custom = "StandardizeDate")
package org.talend.components.standardizedate;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
