/**
 * Declares the component family and icon shared by the components in this package.
 */
@Icon(value = Icon.IconType.CUSTOM, custom = "DataMapper")
@Components(family = "ProcessingTacokit")
package org.talend.components.processing;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
