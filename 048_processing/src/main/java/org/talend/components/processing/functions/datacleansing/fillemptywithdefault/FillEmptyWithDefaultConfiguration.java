/*
 * Configuration for the fill-empty-with-default function; it declares no options, taking them all
 * from the shared fill configuration, and only sets the icon, description and a four-row form
 * layout.
 */
package org.talend.components.processing.functions.datacleansing.fillemptywithdefault;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.AbstractFillConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Configuration of the Fill Empty With Default function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@GridLayout({
        // One option per row, top to bottom: the fields to process first, then mode, value and
        // selected field.
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("mode"),
        @GridLayout.Row("value"),
        @GridLayout.Row("selectedField")
        })
@Data
@EqualsAndHashCode(callSuper = true)
public class FillEmptyWithDefaultConfiguration extends AbstractFillConfiguration {
    private static final long serialVersionUID = 9074017571496285959L;
}
