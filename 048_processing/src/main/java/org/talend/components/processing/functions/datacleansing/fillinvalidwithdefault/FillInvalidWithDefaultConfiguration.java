/*
 * Configuration for the fill-invalid-with-default function; the class declares no options of its
 * own, inheriting them from the shared fill configuration, and adds only annotations for its icon,
 * description and form layout.
 */
package org.talend.components.processing.functions.datacleansing.fillinvalidwithdefault;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.AbstractFillConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Configuration of the Fill Invalid With Default function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@GridLayout({
        // Rows stack vertically in the order given, so fieldsToProcess appears first and
        // selectedField last.
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("mode"),
        @GridLayout.Row("value"),
        @GridLayout.Row("selectedField")
        })
@Data
@EqualsAndHashCode(callSuper = true)
public class FillInvalidWithDefaultConfiguration extends AbstractFillConfiguration {

    private static final long serialVersionUID = -4456539411423450788L;
}
