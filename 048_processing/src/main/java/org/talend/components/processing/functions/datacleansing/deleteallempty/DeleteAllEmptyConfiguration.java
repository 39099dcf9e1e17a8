/*
 * Settings for the DeleteAllEmpty function: the fields to process, and an operator mode that
 * chooses between deleting and keeping rows with blanks. Lombok supplies the accessors, and its
 * equals and hashCode include the superclass state.
 */
package org.talend.components.processing.functions.datacleansing.deleteallempty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@EqualsAndHashCode(callSuper = true)
@Data
@GridLayout({
        @GridLayout.Row("fieldsToProcess"), //
        @GridLayout.Row("operatorMode") })
@Documentation("Configuration of the DeleteAllEmpty function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
public class DeleteAllEmptyConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -7836057717196532861L;

    @Option
    @Required
    @Documentation(value = "The operator mode of row with blank.", tooltip = true)
    private OperatorMode operatorMode = OperatorMode.DELETE;

    // Package-private, so only code in this package can name these modes.
    enum OperatorMode {
        DELETE,
        KEEP
    }

}
