/**
 * SAP OData components (Gateway services, OData V2 or V4): the input emitter and the output processor.
 */
@Components(family = "SAP", categories = "Business/SAP")
@Icon(value = Icon.IconType.CUSTOM, custom = "SAPODataInput")
package org.talend.components.sap;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
