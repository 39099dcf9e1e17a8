/*
 * Configures ceiling rounding without new options. Its layout arranges the inherited options in
 * the order fields to process, new-field toggle, then precision. Equality compares the inherited
 * fields.
 */
package org.talend.components.processing.functions.numbers.roundceil;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.RoundConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@EqualsAndHashCode(callSuper = true)
@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the RoundCeil function.")
@GridLayout(value = {@GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField"), @GridLayout.Row("precision")})
public class RoundCeilConfiguration extends RoundConfiguration {


    // A pinned serial version keeps stored configurations of this class deserializable across
    // rebuilds.
    private static final long serialVersionUID = 403059577822605473L;
}
