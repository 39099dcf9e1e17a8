/**
 * Semantic match: searches a vector database for each incoming row.
 */
@Components(family = "SemanticMatch", categories = "Data Quality")
@Icon(value = Icon.IconType.CUSTOM, custom = "SemanticMatch")
package org.talend.components.semanticmatch;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
