/*
 * Holds the settings for the logarithm function. It adds no fields of its own and inherits them
 * from NewFieldConfiguration. Its annotations set the component icon, the documentation text and a
 * form of two rows that name the inherited properties.
 */
package org.talend.components.processing.functions.math.logarithm;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Configuration.
 */
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Logarithm Numbers function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("createNewField") })
@Data
@EqualsAndHashCode(callSuper = true)
public class LogarithmConfiguration extends NewFieldConfiguration {

    // Fixed serialization id, so serialized settings stay readable while the class shape is
    // unchanged.
    private static final long serialVersionUID = 7872996551751249507L;

}
