/**
 * Puts this package's components in the Jdbc family, shown with the custom datastore-connector
 * icon.
 */
@Components(family = "Jdbc")
@Icon(value = Icon.IconType.CUSTOM, custom = "datastore-connector")
package org.talend.components.jdbc.ee;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
