/**
 * Groups the package's components under the S3 family in the Cloud/Amazon category, with a custom
 * S3 icon.
 */
@Components(family = "S3", categories = "Cloud/Amazon")
@Icon(value = Icon.IconType.CUSTOM, custom = "S3")
package org.talend.components.s3;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
