/**
 * Generic OData v4 components: the input emitter and the output processor (041_runtime) over this core.
 */
@Components(family = "OData", categories = "Business/OData")
@Icon(value = Icon.IconType.CUSTOM, custom = "odata")
package org.talend.components.odata;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
