/*
 * Describes how a schedule repeats. type picks the kind of recurrence, recurrenceRangeType says
 * whether it ends on a date or after a count, and the remaining fields give the details of the
 * pattern. Only daysOfWeek carries an ActiveIf, shown for WEEKLY; the other fields have no
 * condition and stay visible. The pattern suggestions are requested with the chosen type as their
 * parameter.
 */
package org.talend.components.salesforce.marketing.output.soap;

import static org.talend.components.salesforce.marketing.service.soap.UISoapActionService.GET_RECURRENCE_PATTERN;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.salesforce.marketing.generated.DayOfWeekEnum;
import org.talend.components.salesforce.marketing.generated.MonthOfYearEnum;
import org.talend.components.salesforce.marketing.generated.RecurrenceRangeTypeEnum;
import org.talend.components.salesforce.marketing.generated.RecurrenceTypeEnum;
import org.talend.components.salesforce.marketing.generated.WeekOfMonthEnum;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@GridLayout({
        @GridLayout.Row({"type", "recurrenceRangeType"}),
        @GridLayout.Row({"recurrencePattern", "interval"}),
        @GridLayout.Row({"daysOfWeek"}),
        @GridLayout.Row({"scheduledDay"}),
        @GridLayout.Row({"enableScheduledDayOfWeek", "scheduledDayOfWeek"}),
        @GridLayout.Row({"enableScheduledWeek", "scheduledWeek"}),
        @GridLayout.Row({"enableScheduledMonth", "scheduledMonth"})
})
@Documentation("How a schedule recurs.")
public class RecurrenceForm implements Serializable {

    private static final long serialVersionUID = 1L;

    // Choice made on the form side. It is a plain enum with no XML mapping, unlike the generated
    // pattern enums that the SOAP types carry.
    public enum RecurrencePattern {
        INTERVAL,
        EVERY_WEEK_DAY,
        BY_DAY,
        BY_WEEK,
        BY_MONTH
    }

    // No default, so type starts null, which its documentation reads as a single run.
    @Option
    @Documentation("Recurrence type; none: one run.")
    private RecurrenceTypeEnum type;

    @Option
    @Documentation("Ends on the end date or after the occurrences.")
    private RecurrenceRangeTypeEnum recurrenceRangeType;

    @Option
    @Suggestable(value = GET_RECURRENCE_PATTERN, parameters = "type")
    @Documentation("Pattern of a daily, monthly or yearly recurrence.")
    private RecurrencePattern recurrencePattern;

    // Boxed Integer, so an empty field stays null instead of becoming 0.
    @Option
    @Documentation("Minutes, hours, days, weeks or months between runs.")
    private Integer interval;

    @Option
    @ActiveIf(target = "type", value = "WEEKLY")
    @Documentation("Days of a weekly recurrence.")
    private DayOfWeekPicker daysOfWeek = new DayOfWeekPicker();

    @Option
    @Documentation("Day of the month.")
    private Integer scheduledDay;

    // Each enable flag is a primitive boolean that starts false and shares a grid row with its
    // value. The value fields carry no ActiveIf, so they stay editable whatever the flag says.
    @Option
    @Documentation("Run on a day of the week.")
    private boolean enableScheduledDayOfWeek;

    @Option
    @Documentation("Day of the week.")
    private DayOfWeekEnum scheduledDayOfWeek;

    @Option
    @Documentation("Run in a week of the month.")
    private boolean enableScheduledWeek;

    @Option
    @Documentation("Week of the month.")
    private WeekOfMonthEnum scheduledWeek;

    @Option
    @Documentation("Run in a month.")
    private boolean enableScheduledMonth;

    @Option
    @Documentation("Month.")
    private MonthOfYearEnum scheduledMonth;
}
