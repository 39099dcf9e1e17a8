/**
 * Every component of this package sits under the one Kudu palette entry.
 */
@Components(family = "Kudu", categories = "Databases/DB Specifics/Kudu")
@Icon(value = Icon.IconType.CUSTOM, custom = "Kudu")
package org.talend.components.kudu;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
