/**
 * Declares the Salesforce component family (its output and its UI actions).
 */
@Components(family = "Salesforce", categories = "Business/Salesforce")
@Icon(value = Icon.IconType.CUSTOM, custom = "Salesforce")
package org.talend.components.salesforce;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
