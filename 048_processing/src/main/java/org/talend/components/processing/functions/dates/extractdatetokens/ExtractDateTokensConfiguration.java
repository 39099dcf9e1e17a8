/*
 * Holds the user options for the ExtractDateTokens function. It has one Boolean switch per date or
 * time token, plus the language used for month and day names. Five tokens start enabled (year,
 * month, day, hour24, minute) and the rest start off. The processor in this package passes an
 * instance to the ExtractDateTokens constructor when the processor itself is built.
 */
package org.talend.components.processing.functions.dates.extractdatetokens;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ExtractDateTokens function.")
@GridLayout({ //
        // The row order sets the form order, one option per row. Each name must match an option
        // field; fieldsToProcess is not declared in this class.
        @GridLayout.Row({ "fieldsToProcess" }), //
        @GridLayout.Row({ "year" }), //
        @GridLayout.Row({ "quarter" }), //
        @GridLayout.Row({ "month" }), //
        @GridLayout.Row({ "monthLabel" }), //
        @GridLayout.Row({ "weekOfYear" }), //
        @GridLayout.Row({ "dayOfYear" }), //
        @GridLayout.Row({ "day" }), //
        @GridLayout.Row({ "dayOfWeek" }), //
        @GridLayout.Row({ "dayLabel" }), //
        @GridLayout.Row({ "hour12" }), //
        @GridLayout.Row({ "amPm" }), //
        @GridLayout.Row({ "hour24" }), //
        @GridLayout.Row({ "minute" }), //
        @GridLayout.Row({ "second" }), //
        @GridLayout.Row({ "locale" }), //
})
public class ExtractDateTokensConfiguration extends FunctionConfiguration {

    // Changing this value makes previously serialized instances of this configuration fail to
    // deserialize.
    private static final long serialVersionUID = 2406329536760958447L;

    // Each token switch is a Boolean wrapper with an initial value, so a new instance already
    // carries the default selection before any user input.
    @Option
    @Documentation(value = "Extract year from date (08/24/2015 -> 2015).", tooltip = true)
    private Boolean year = true;

    @Option
    @Documentation(value = "Extract quarter of the year from date (08/24/2015 -> 3).", tooltip = true)
    private Boolean quarter = false;

    @Option
    @Documentation(value = "Extract month of the year from date (08/24/2015 -> 8).", tooltip = true)
    private Boolean month = true;

    @Option
    @Documentation(value = "Extract the name of the month from date (08/24/2015 -> August).", tooltip = true)
    private Boolean monthLabel = false;

    @Option
    @Documentation(value = "Extract the week number of the year.", tooltip = true)
    private Boolean weekOfYear = false;

    @Option
    @Documentation(value = "Extract the day of year. ThisExtract has values from 1 to 365 "
            + "in standard years and 1 to 366 in leap years.", tooltip = true)
    private Boolean dayOfYear = false;

    @Option
    @Documentation(value = "Extract day of the month from date (08/24/2015 -> 24).", tooltip = true)
    private Boolean day = true;

    @Option
    @Documentation(value = "Extract the day of week, (1, 2, ... , 7).", tooltip = true)
    private Boolean dayOfWeek = false;

    @Option
    @Documentation(value = "Extract the name of the day from date (08/24/2015 -> Monday).", tooltip = true)
    private Boolean dayLabel = false;

    // Going by the documentation strings, 15:00 shows up as hour12 = 3 together with amPm = 1,
    // while hour24 alone gives 15.
    @Option
    @Documentation(value = "Extract the hour of the day (from an AM/PM format), from 0 to 11.", tooltip = true)
    private Boolean hour12 = false;

    @Option
    @Documentation(value = "Extract the AM/PM information of the day, from 0 (AM) to 1 (PM).", tooltip = true)
    private Boolean amPm = false;

    @Option
    @Documentation(value = "Extract the hour of the day, from 0 to 23.", tooltip = true)
    private Boolean hour24 = true;

    @Option
    @Documentation(value = "Extract minute from hour.", tooltip = true)
    private Boolean minute = true;

    @Option
    @Documentation(value = "Extract second from minute.", tooltip = true)
    private Boolean second = false;

    // Marked required so the form must always carry a language; English is preset.
    @Option
    @Required
    @Documentation(value = "Language for the month and day names.", tooltip = true)
    private LocaleTypes locale = LocaleTypes.ENGLISH;

    /**
     * Contains the list of available day and month label locales.
     */
    @Getter
    @AllArgsConstructor
    public enum LocaleTypes {
        /**
         * Each constant wraps a java.util.Locale, which callers read through the Lombok-generated
         * getLocale().
         */
        CHINESE(Locale.CHINESE), //
        ENGLISH(Locale.ENGLISH), //
        FRENCH(Locale.FRENCH), //
        GERMAN(Locale.GERMAN), //
        ITALIAN(Locale.ITALIAN), //
        JAPANESE(Locale.JAPANESE), //
        KOREAN(Locale.KOREAN), //
        /**
         * java.util.Locale has no SPANISH constant, so this locale is built from the language tag
         * "es".
         */
        SPANISH(Locale.forLanguageTag("es")),//
        ;

        /**
         * Set only through the Lombok-generated constructor and never reassigned, since it is
         * final.
         */
        final private Locale locale;
    }
}
