/**
 * Registers the Neo4j import component family with its categories and custom family icon.
 */
@Components(family = "Neo4jv4Import", categories = {"Big Data", "Databases NoSQL"})
@Icon(value = Icon.IconType.CUSTOM, custom = "neo4j-family")
package org.talend.components.neo4j.importTool;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
