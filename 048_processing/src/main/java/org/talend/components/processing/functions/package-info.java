/**
 * Registers this package's components under the ProcessingFunctions family with a custom icon.
 */
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Components(family = "ProcessingFunctions")
package org.talend.components.processing.functions;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
