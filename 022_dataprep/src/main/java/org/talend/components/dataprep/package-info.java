/**
 * Puts the package's components in the DataPrep family under the Beta category, with the custom
 * dataprep-family icon.
 */
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-family")
@Components(family = "DataPrep", categories = "Beta")
package org.talend.components.dataprep;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
