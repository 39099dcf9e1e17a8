/*
 * Configures floor rounding with no options beyond those inherited. The layout places fields to
 * process, the new-field toggle and precision one per row. Equality also compares the fields
 * declared in the parent.
 */
package org.talend.components.processing.functions.numbers.roundfloor;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.RoundConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@EqualsAndHashCode(callSuper = true)
@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the RoundFloor function.")
@GridLayout(value = {@GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField"), @GridLayout.Row("precision")})
public class RoundFloorConfiguration extends RoundConfiguration {

    // A pinned serial version lets previously stored instances of this class deserialize after
    // rebuilds.
    private static final long serialVersionUID = 3799397596621999606L;
}
