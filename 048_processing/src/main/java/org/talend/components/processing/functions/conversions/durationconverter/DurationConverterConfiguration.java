/*
 * Holds the user-set options for the duration conversion: the source unit, the target unit and the
 * output precision, added to whatever NewFieldConfiguration holds. Lombok generates the accessors,
 * and equality also compares the superclass state. The nested enum limits the unit choices, and
 * each of its constants carries the matching ChronoUnit.
 */
package org.talend.components.processing.functions.conversions.durationconverter;

import java.time.temporal.ChronoUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the DurationConverter function.")
@Data
@EqualsAndHashCode(callSuper = true)
@GridLayout({
        // Each option gets its own row, in this order from top to bottom.
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("createNewField"),
        @GridLayout.Row("fromUnit"),
        @GridLayout.Row("toUnit"),
        @GridLayout.Row("precision") })
public class DurationConverterConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = -1660165410538050848L;

    @Option
    @Required()
    @Documentation(value = "Select the source unit.", tooltip = true)
    private ChronoUnitEnum fromUnit = ChronoUnitEnum.DAYS;

    @Option
    @Required
    @Documentation(value = "Select the target unit.", tooltip = true)
    private ChronoUnitEnum toUnit = ChronoUnitEnum.HOURS;

    @Option
    @Documentation(value = "Setting the precision of target date type.", tooltip = true)
    private Integer precision = 1;

    // DurationConverter uses the constant names as suffix text, so renaming a constant changes
    // that suffix. getValue supplies the ChronoUnit that is passed to the library converter.
    enum ChronoUnitEnum {
        YEARS(ChronoUnit.YEARS),
        MONTHS(ChronoUnit.MONTHS),
        WEEKS(ChronoUnit.WEEKS),
        DAYS(ChronoUnit.DAYS),
        HOURS(ChronoUnit.HOURS),
        MINUTES(ChronoUnit.MINUTES),
        SECONDS(ChronoUnit.SECONDS),
        MILLIS(ChronoUnit.MILLIS);

        private final ChronoUnit value;

        ChronoUnitEnum(ChronoUnit value) {
            this.value = value;
        }

        protected ChronoUnit getValue() {
            return value;
        }
    }

}
