/**
 * Registers this package's components as the PGP family under File/Management, with a custom icon.
 */
@Components(family = "PGP", categories = "File/Management")
@Icon(value = Icon.IconType.CUSTOM, custom = "PGP")
package org.talend.components.pgp;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
