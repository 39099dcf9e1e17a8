/**
 * Registers the package's components under the Box family, in the Cloud category.
 */
@Components(family = "Box", categories = "Cloud")
package org.talend.components.box;

import org.talend.sdk.component.api.component.Components;
