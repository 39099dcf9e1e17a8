/**
 * Registers this package's components under the DSQL family and Processing category, with a custom
 * icon.
 */
@Components(family = "DSQL", categories = "Processing")
@Icon(value = Icon.IconType.CUSTOM, custom = "dsql4json-component")
package org.talend.components.dsql4json;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
