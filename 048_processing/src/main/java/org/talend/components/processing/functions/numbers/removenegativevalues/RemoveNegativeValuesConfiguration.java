/*
 * Configures removal of negative values without adding options of its own, so its layout shows
 * only the inherited field list. Lombok generates accessors and equality that takes the parent's
 * fields into account.
 */
package org.talend.components.processing.functions.numbers.removenegativevalues;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Remove negative values function.")
@GridLayout(value = {@GridLayout.Row("fieldsToProcess")})
public class RemoveNegativeValuesConfiguration extends FunctionConfiguration {

    // Fixed so that serialized instances of this class stay readable after the class is
    // recompiled.
    private static final long serialVersionUID = 4221104913883461045L;
}
