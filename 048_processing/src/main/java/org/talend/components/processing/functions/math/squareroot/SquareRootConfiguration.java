/*
 * Configuration for the square root function, with no settings of its own. It reuses the fields to
 * process and the create-new-field option inherited from NewFieldConfiguration.
 */
package org.talend.components.processing.functions.math.squareroot;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The two grid rows show the inherited settings. Lombok adds accessors, a no-argument constructor,
 * and equals and hashCode that include the superclass fields.
 */
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Square Root Numbers function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField") })
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class SquareRootConfiguration extends NewFieldConfiguration {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -8588058744745766255L;

}
