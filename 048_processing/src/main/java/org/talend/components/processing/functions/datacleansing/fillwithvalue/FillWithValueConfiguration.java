/*
 * Configuration for the fill-with-value function, shaped like the other fill configurations: its
 * options come from the shared fill base class, and this class supplies only the icon, description
 * and form layout.
 */
package org.talend.components.processing.functions.datacleansing.fillwithvalue;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.AbstractFillConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Because equals and hashCode call the superclass, two instances are equal only when their
 * inherited option values also match.
 */
@Documentation("Configuration of the Fill With Value function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@GridLayout({
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("mode"),
        @GridLayout.Row("value"),
        @GridLayout.Row("selectedField")
        })
@Data
@EqualsAndHashCode(callSuper = true)
public class FillWithValueConfiguration extends AbstractFillConfiguration {
    private static final long serialVersionUID = 3318021232660921943L;
}
