/*
 * Holds the user settings for the Coalesce function: which fields to process, the direction in
 * which columns are read, and how values made only of non-printing characters are treated. Lombok
 * generates the accessors, and its equals and hashCode also compare the superclass fields. The
 * grid layout shows one option per row, in the listed order.
 */
package org.talend.components.processing.functions.datacleansing.coalesce;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Configuration for Coalesce function.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@GridLayout({ //
        // Row names must match option field names exactly; fieldsToProcess is not declared in this
        // class.
        @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("direction"), @GridLayout.Row("operationParameter") })
@Documentation("Configuration of the Coalesce function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
public class CoalesceConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 1799710576826708278L;

    @Option
    @Required
    @Documentation(value = "Defines in which order the columns will be read.", tooltip = true)
    private DirectionEnum direction = DirectionEnum.LEFT_TO_RIGHT;

    @Option
    @Required
    @Documentation(value = "Consider values containing only non-printing characters.", tooltip = true)
    private OperationEnum operationParameter = OperationEnum.CONSIDER_EMPTY;

    enum DirectionEnum {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    enum OperationEnum {
        CONSIDER_EMPTY,
        CONSIDER_NON_EMPTY
    }

}
