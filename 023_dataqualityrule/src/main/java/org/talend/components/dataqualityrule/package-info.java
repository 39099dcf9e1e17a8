/**
 * Declares the component family and category shared by the components in this package, with their
 * custom icon.
 */
@Components(family = "DataQualityRules", categories = "Data Quality")
@Icon(value = Icon.IconType.CUSTOM, custom = "TalendDataquality")
package org.talend.components.dataqualityrule;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
