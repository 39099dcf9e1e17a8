/**
 * Registers this package's components under the QVD family, File/Output category, with a custom
 * icon.
 */
@Components(family = "QVD", categories = "File/Output")
@Icon(value = Icon.IconType.CUSTOM, custom = "QVD")
package org.talend.components.qvd;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
