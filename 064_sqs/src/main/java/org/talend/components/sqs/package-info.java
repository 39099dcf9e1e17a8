/**
 * Groups these components as the SQS family under Cloud/Amazon, with a custom icon.
 */
@Components(family = "SQS", categories = "Cloud/Amazon")
@Icon(value = Icon.IconType.CUSTOM, custom = "SQS")
package org.talend.components.sqs;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
