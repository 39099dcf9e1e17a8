/**
 * Declares the component family and custom icon for the components in this package.
 */
@Components(family = "Dsl")
@Icon(value = Icon.IconType.CUSTOM, custom = "DataShapingLanguage")
package org.talend.components.datashapinglanguage;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.Icon;
