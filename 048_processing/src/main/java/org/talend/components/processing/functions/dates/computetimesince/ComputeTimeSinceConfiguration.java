/*
 * Holds the options for computing the time elapsed from a date field: the unit of the result and
 * the reference date, which is now, a fixed date or another field of the same record. The ActiveIf
 * conditions reveal specificDate or selectedField only for the matching Until choice.
 * checkSelectedFieldParameter checks the chosen field against a record builder's fields.
 */
package org.talend.components.processing.functions.dates.computetimesince;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.johnzon.mapper.JohnzonConverter;
import org.talend.components.processing.date.LocalDateTimeConfigurationConverter;
import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout.Row;
import org.talend.sdk.component.api.configuration.ui.widget.DateTime;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ComputeTimeSince function.")
@GridLayout(value = {@Row("fieldsToProcess"), @Row("createNewField"), @Row("timeunits"), @Row("until"),
        @Row("specificDate"), @Row("selectedField")})
@Data
@EqualsAndHashCode(callSuper = true)
public class ComputeTimeSinceConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = -2299285204224447142L;

    // Fails only when until is OTHER_FIELD and the record builder has no field named by
    // selectedField. For NOW or SPECIFIC_DATE it passes whatever selectedField holds. Example:
    // with until set to OTHER_FIELD and selectedField set to "created", a record without "created"
    // reports the error through BadConfigurationException.assertFalse, with a message naming
    // selectedField.
    public void checkSelectedFieldParameter(RecordBuilder recordBuilder) {
        BadConfigurationException.assertFalse(Until.OTHER_FIELD == getUntil()
                && !recordBuilder.hasField(getSelectedField()), "Bad function configuration: selectedField");
    }

    /**
     * The unit of the time laps.
     */
    @Option
    @Required
    @Documentation(value = "The unit in which you want the result.", tooltip = true)
    private Timeunits timeunits = Timeunits.HOURS;

    /**
     * The date to compute the time laps from.
     */
    @Option
    @Required
    @Documentation(value = "Specify the date to compare to.", tooltip = true)
    private Until until = Until.NOW;

    // Shown only when until is OTHER_FIELD. Its value offers the record's columns as suggestions
    // through the "columns" suggestion name.
    @Option
    @ActiveIf(target = "until", value = "OTHER_FIELD")
    @Required
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.CUSTOM, name = "columns")
    @Documentation(value = "Select the field of others.", tooltip = true)
    private String selectedField;

    // Shown only when until is SPECIFIC_DATE. It is converted to and from configuration JSON by
    // LocalDateTimeConfigurationConverter and picked in UTC without seconds.
    @Option
    @ActiveIf(target = "until", value = "SPECIFIC_DATE")
    @Required
    @DateTime(dateFormat = "YYYY-MM-DD", useSeconds = false, useUTC = true)
    @JohnzonConverter(LocalDateTimeConfigurationConverter.class)
    @Documentation(value = "Combine the current column with this one.", tooltip = true)
    private LocalDateTime specificDate;

    // Written by hand, so @Data does not generate it. It returns null when no date was set.
    public LocalDateTime getSpecificDate() {
        return specificDate;
    }

    // These constant names are matched as strings by the ActiveIf conditions on selectedField and
    // specificDate.
    public enum Until {
        NOW,
        SPECIFIC_DATE,
        OTHER_FIELD,
    }

    public enum Timeunits {
        YEARS("years"),
        MONTHS("months"),
        DAYS("days"),
        HOURS("hours"),
        MINUTES("minutes"),
        SECONDS("seconds");

        Timeunits(String name) {
            this.name = name;
        }

        /**
         * Maps by the uppercase constant name rather than the lowercase label, so HOURS becomes
         * ChronoUnit.HOURS. Every constant must share its name with a ChronoUnit constant, or
         * valueOf throws IllegalArgumentException.
         */
        ChronoUnit getChronoUnit() {
            return ChronoUnit.valueOf(name());
        }

        @Getter
        private String name;
    }
}
