/**
 * Cloud Bigtable components: the Input reading rows and the Output writing or deleting them.
 */
@Components(family = "Bigtable", categories = "Databases/Bigtable")
@Icon(value = Icon.IconType.CUSTOM, custom = "google-bigtable")
package org.talend.components.bigtable;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
