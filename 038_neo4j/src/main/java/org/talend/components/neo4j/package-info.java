/**
 * Neo4j components: the Row runner, the input mapper and the output processor.
 */
@Components(family = "Neo4j", categories = "Databases NoSQL")
@Icon(value = Icon.IconType.CUSTOM, custom = "neo4j")
package org.talend.components.neo4j;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
