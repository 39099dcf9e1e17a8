/*
 * Configuration for the sine function, with no settings of its own. It inherits the fields to
 * process and the create-new-field option from NewFieldConfiguration. The layout shows exactly
 * those two settings, one per row.
 */
package org.talend.components.processing.functions.math.sin;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Lombok generates accessors, a no-argument constructor, and equals and hashCode that take the
 * inherited fields into account.
 */
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Sin function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField") })
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class SinConfiguration extends NewFieldConfiguration {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -8612349312124663093L;
}
