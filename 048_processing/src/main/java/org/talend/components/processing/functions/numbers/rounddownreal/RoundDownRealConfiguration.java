/*
 * Configures rounding down of real values using only the inherited rounding options. The layout
 * lists fields to process, the new-field toggle and precision in that order, and equality includes
 * the parent's fields.
 */
package org.talend.components.processing.functions.numbers.rounddownreal;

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
public class RoundDownRealConfiguration extends RoundConfiguration {

    // Fixed so that serialized configurations of this class remain compatible after it is
    // recompiled.
    private static final long serialVersionUID = -5703655174142111218L;
}
