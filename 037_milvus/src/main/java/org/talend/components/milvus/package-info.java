/**
 * Registers this package's components under the Milvus family in the VectorDB databases category,
 * with a custom icon.
 */
@Components(family = "Milvus", categories = "Databases/DB Specifics/VectorDB")
@Icon(value = Icon.IconType.CUSTOM, custom = "Milvus")
package org.talend.components.milvus;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
