/*
 * Holds the settings of the calendar conversion function. It keeps the inherited field-selection
 * and new-field options and adds a source calendar and a target calendar, both defaulting to ISO.
 * Each calendar choice is a CalendarUnit, which carries either a java.time chronology with a
 * default locale or a single temporal field that counts days, and its chronology flag says which
 * of the two is set.
 */
package org.talend.components.processing.functions.dates.datecalendarconverter;

import java.time.chrono.AbstractChronology;
import java.time.chrono.HijrahChronology;
import java.time.chrono.IsoChronology;
import java.time.chrono.JapaneseChronology;
import java.time.chrono.MinguoChronology;
import java.time.chrono.ThaiBuddhistChronology;
import java.time.temporal.ChronoField;
import java.time.temporal.JulianFields;
import java.time.temporal.TemporalField;
import java.util.Locale;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@EqualsAndHashCode(callSuper = true)
@Data
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the DateCalendarConverter function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), //
        @GridLayout.Row("createNewField"), //
        @GridLayout.Row("sourceCalendar"), //
        @GridLayout.Row("targetCalendar") //
})
public class DateCalendarConverterConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 8884672850349070009L;

    // Read as the calendar the incoming date is already expressed in; it keeps ISO unless the
    // option is set to another unit.
    @Option
    @Required
    @Documentation(value = "The current date's calendar type.",
            tooltip = true)
    private CalendarUnit sourceCalendar = CalendarUnit.ISO;

    @Option
    @Required
    @Documentation(value = "Define the new calendar type to use for converting date.",
            tooltip = true)
    private CalendarUnit targetCalendar = CalendarUnit.ISO;

    // Lombok generates the four-argument constructor over the final fields in declaration order,
    // and both explicit constructors delegate to it, so each constant sets exactly one of
    // calendarType and temporalField and leaves the other null.
    @RequiredArgsConstructor
    @Getter
    public enum CalendarUnit {
        ISO(true, IsoChronology.INSTANCE, Locale.US),
        HIJRI(true, HijrahChronology.INSTANCE, new Locale("ar")),
        JAPANESE(true,JapaneseChronology.INSTANCE, Locale.JAPANESE),
        MINGUO(true, MinguoChronology.INSTANCE, Locale.TRADITIONAL_CHINESE),
        THAI_BUDDHIST(true, ThaiBuddhistChronology.INSTANCE, new Locale("th")),
        /**
         * Day-count units carry no chronology and no locale; their value is a single number read
         * through the given field, such as EPOCH_DAY counting days from the epoch.
         */
        JULIAN_DAY(false, JulianFields.JULIAN_DAY),
        MODIFIED_JULIAN_DAY(false, JulianFields.MODIFIED_JULIAN_DAY),
        RATA_DIE(false, JulianFields.RATA_DIE),
        EPOCH_DAY(false, ChronoField.EPOCH_DAY) ;


        /**
         * True for the five chronology-based constants and false for the four day-count constants,
         * matching which constructor each one uses.
         */
        private final boolean chronology;
        private final AbstractChronology calendarType;
        private final Locale defaultLocale;
        private final TemporalField temporalField;

        CalendarUnit(boolean chronology, AbstractChronology calendarType, Locale defaultLocale){
            this(chronology,calendarType,defaultLocale, null);
        }

        CalendarUnit(boolean chronology, TemporalField temporalField){
            this(chronology,null,null, temporalField);
        }
    }
}
