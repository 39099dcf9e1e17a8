/**
 * Registers this package's components under the Pinecone family, in the VectorDB database
 * category, with a custom icon.
 */
@Components(family = "Pinecone", categories = "Databases/DB Specifics/VectorDB")
@Icon(value = Icon.IconType.CUSTOM, custom = "Pinecone")
package org.talend.components.pinecone;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
