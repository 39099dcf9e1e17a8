/*
 * Holds the settings for changing date values: the fields to process, whether to write the result
 * to a new field, the time unit, and whether the amount is a constant or taken from the selected
 * field. The mode and selectedField options are not declared here and come from the parent
 * configuration. The constructor sets the mode to CONSTANT, so a new instance uses constantValue
 * until the mode is changed.
 */
package org.talend.components.processing.functions.dates.modifydate;

import java.time.temporal.ChronoUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.talend.components.processing.functions.configuration.OtherFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Configuration of the ModifyDate function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" }),
        @GridLayout.Row({ "createNewField" }),
        @GridLayout.Row({ "timeUnit" }),
        @GridLayout.Row({ "mode" }),
        @GridLayout.Row("constantValue"),
        @GridLayout.Row("selectedField") })
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class ModifyDateConfiguration extends OtherFieldConfiguration {

    private static final long serialVersionUID = 6856580553285876148L;

    public ModifyDateConfiguration() {
        // Without this the inherited mode would keep the parent's default, and the CONSTANT-only
        // constantValue option might not be active on a fresh configuration.
        setMode(Mode.CONSTANT);
    }

    @Option
    @Required
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = false;

    @Option
    @Required
    @Documentation(value = "Time unit.", tooltip = true)
    private TIME_UNIT timeUnit = TIME_UNIT.YEARS;

    @Option
    @Required
    @ActiveIf(target = "mode", value = "CONSTANT")
    @Documentation(value = "The constant value.", tooltip = true)
    private Long constantValue = 1L;

    enum TIME_UNIT {
        YEARS,
        MONTHS,
        DAYS,
        HOURS;

        /**
         * Looks up the ChronoUnit by this constant's name, so each constant must spell a
         * ChronoUnit name exactly; for example, MONTHS maps to ChronoUnit.MONTHS, and a constant
         * with no such name makes valueOf throw IllegalArgumentException.
         */
        ChronoUnit getChronoUnit() {
            return ChronoUnit.valueOf(this.name());
        }
    }

}
