/*
 * Turns the schedule settings of a SOAP output configuration into a generated ScheduleDefinition
 * request object. makeScheduleDefinition copies the start and end times, the occurrence count and
 * the recurrence type. It then dispatches on that type to one private builder per frequency, and
 * each builder fills its own recurrence subtype from the same RecurrenceForm. Values that are null
 * in the form are skipped rather than written, so the generated object keeps its own defaults for
 * them. Only static methods are defined, and no state is kept between calls.
 */
package org.talend.components.salesforce.marketing.service.soap;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talend.components.salesforce.marketing.generated.DailyRecurrence;
import org.talend.components.salesforce.marketing.generated.DailyRecurrencePatternTypeEnum;
import org.talend.components.salesforce.marketing.generated.HourlyRecurrence;
import org.talend.components.salesforce.marketing.generated.HourlyRecurrencePatternTypeEnum;
import org.talend.components.salesforce.marketing.generated.MinutelyRecurrence;
import org.talend.components.salesforce.marketing.generated.MinutelyRecurrencePatternTypeEnum;
import org.talend.components.salesforce.marketing.generated.MonthlyRecurrence;
import org.talend.components.salesforce.marketing.generated.MonthlyRecurrencePatternTypeEnum;
import org.talend.components.salesforce.marketing.generated.ScheduleDefinition;
import org.talend.components.salesforce.marketing.generated.WeeklyRecurrence;
import org.talend.components.salesforce.marketing.generated.WeeklyRecurrencePatternTypeEnum;
import org.talend.components.salesforce.marketing.generated.YearlyRecurrence;
import org.talend.components.salesforce.marketing.generated.YearlyRecurrencePatternTypeEnum;
import org.talend.components.salesforce.marketing.output.SFMSoapOutputConfiguration;
import org.talend.components.salesforce.marketing.output.soap.DayOfWeekPicker;
import org.talend.components.salesforce.marketing.output.soap.RecurrenceForm;
import org.talend.components.salesforce.marketing.output.soap.ScheduleForm;

/**
 * Static-only helper; the private Lombok constructor keeps the class from being instantiated.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SoapScheduleRequestBuilder {

    /**
     * Builds the whole definition in one pass. The schedule form and its recurrence form are
     * dereferenced without checks, so both must be non-null. DatatypeConfigurationException comes
     * from DatatypeFactory.newInstance when no implementation can be created.
     */
    public static ScheduleDefinition makeScheduleDefinition(final SFMSoapOutputConfiguration configuration)
            throws DatatypeConfigurationException {
        final ScheduleForm scheduleForm = configuration.getScheduleForm();
        final RecurrenceForm recurrenceForm = scheduleForm.getRecurrenceForm();
        final ScheduleDefinition scheduleDefinition = new ScheduleDefinition();

        // One factory per call is shared by both date conversions below.
        final DatatypeFactory factory = DatatypeFactory.newInstance();
        if (scheduleForm.getStartDateTime() != null) {
            final XMLGregorianCalendar dateTime = toXmlGregorianCalendar(scheduleForm.getStartDateTime(), factory);
            scheduleDefinition.setStartDateTime(dateTime);
        }
        if (scheduleForm.getEndDateTime() != null) {
            final XMLGregorianCalendar dateTime = toXmlGregorianCalendar(scheduleForm.getEndDateTime(), factory);
            scheduleDefinition.setEndDateTime(dateTime);
        }

        // Occurrences are copied only when present, so a null count leaves the definition's field
        // unset instead of writing null.
        Optional.ofNullable(scheduleForm.getOccurrences()).ifPresent(scheduleDefinition::setOccurrences);

        // Without a recurrence type, neither the range type nor a recurrence body is set, and the
        // definition carries only dates and occurrences.
        if (recurrenceForm.getType() != null) {
            scheduleDefinition.setRecurrenceType(recurrenceForm.getType());
            Optional.ofNullable(recurrenceForm.getRecurrenceRangeType()).ifPresent(scheduleDefinition::setRecurrenceRangeType);

            // Each case builds the subtype matching the chosen type; any other enum value reaches
            // the default branch and leaves the recurrence unset.
            switch (recurrenceForm.getType()) {
            case MINUTELY:
                scheduleDefinition.setRecurrence(makeMinutelyRecurrent(recurrenceForm));
                break;
            case HOURLY:
                scheduleDefinition.setRecurrence(makeHourlyRecurrence(recurrenceForm));
                break;
            case DAILY:
                scheduleDefinition.setRecurrence(makeDailyRecurrence(recurrenceForm));
                break;
            case WEEKLY:
                scheduleDefinition.setRecurrence(makeWeeklyRecurrence(recurrenceForm));
                break;
            case MONTHLY:
                scheduleDefinition.setRecurrence(makeMonthlyRecurrence(recurrenceForm));
                break;
            case YEARLY:
                scheduleDefinition.setRecurrence(makeYearlyRecurrence(recurrenceForm));
                break;
            default:
                break;
            }
        }

        return scheduleDefinition;
    }

    /**
     * The form's interval becomes the minute interval. The pattern type is always INTERVAL,
     * whatever recurrence pattern the form holds.
     */
    private static MinutelyRecurrence makeMinutelyRecurrent(final RecurrenceForm recurrenceForm) {
        final MinutelyRecurrence minutelyRecurrence = new MinutelyRecurrence();
        Optional.ofNullable(recurrenceForm.getInterval()).ifPresent(minutelyRecurrence::setMinuteInterval);
        minutelyRecurrence.setMinutelyRecurrencePatternType(MinutelyRecurrencePatternTypeEnum.INTERVAL);
        return minutelyRecurrence;
    }

    /**
     * Same shape as the minutely builder: the interval becomes the hour interval, and the pattern
     * type is always INTERVAL.
     */
    private static HourlyRecurrence makeHourlyRecurrence(final RecurrenceForm recurrenceForm) {
        final HourlyRecurrence hourlyRecurrence = new HourlyRecurrence();
        Optional.ofNullable(recurrenceForm.getInterval()).ifPresent(hourlyRecurrence::setHourInterval);
        hourlyRecurrence.setHourlyRecurrencePatternType(HourlyRecurrencePatternTypeEnum.INTERVAL);
        return hourlyRecurrence;
    }

    /**
     * The interval is always copied when present, but the pattern type is set only for INTERVAL or
     * EVERY_WEEK_DAY. Any other pattern, or null, leaves the type unset.
     */
    private static DailyRecurrence makeDailyRecurrence(final RecurrenceForm recurrenceForm) {
        final DailyRecurrence dailyRecurrence = new DailyRecurrence();
        Optional.ofNullable(recurrenceForm.getInterval()).ifPresent(dailyRecurrence::setDayInterval);

        if (recurrenceForm.getRecurrencePattern() == RecurrenceForm.RecurrencePattern.INTERVAL) {
            dailyRecurrence.setDailyRecurrencePatternType(DailyRecurrencePatternTypeEnum.INTERVAL);
        } else if (recurrenceForm.getRecurrencePattern() == RecurrenceForm.RecurrencePattern.EVERY_WEEK_DAY) {
            dailyRecurrence.setDailyRecurrencePatternType(DailyRecurrencePatternTypeEnum.EVERY_WEEK_DAY);
        }
        return dailyRecurrence;
    }

    /**
     * Only checked days are written as true; unchecked days are never set, so they keep the
     * generated class's default. getDaysOfWeek() is dereferenced without a null check, and the
     * pattern type is always BY_DAY.
     */
    private static WeeklyRecurrence makeWeeklyRecurrence(final RecurrenceForm recurrenceForm) {
        final WeeklyRecurrence weeklyRecurrence = new WeeklyRecurrence();
        Optional.ofNullable(recurrenceForm.getInterval()).ifPresent(weeklyRecurrence::setWeekInterval);

        final DayOfWeekPicker daysOfWeek = recurrenceForm.getDaysOfWeek();
        if (daysOfWeek.isSunday()) {
            weeklyRecurrence.setSunday(true);
        }
        if (daysOfWeek.isMonday()) {
            weeklyRecurrence.setMonday(true);
        }
        if (daysOfWeek.isTuesday()) {
            weeklyRecurrence.setTuesday(true);
        }
        if (daysOfWeek.isWednesday()) {
            weeklyRecurrence.setWednesday(true);
        }
        if (daysOfWeek.isThursday()) {
            weeklyRecurrence.setThursday(true);
        }
        if (daysOfWeek.isFriday()) {
            weeklyRecurrence.setFriday(true);
        }
        if (daysOfWeek.isSaturday()) {
            weeklyRecurrence.setSaturday(true);
        }

        weeklyRecurrence.setWeeklyRecurrencePatternType(WeeklyRecurrencePatternTypeEnum.BY_DAY);
        return weeklyRecurrence;
    }

    /**
     * The interval and the scheduled day are copied whenever present. Day-of-week and week are
     * copied only when their enable flags are on, so a value left in the form behind a disabled
     * toggle is ignored. For example, scheduledWeek set with enableScheduledWeek false sends no
     * week.
     */
    private static MonthlyRecurrence makeMonthlyRecurrence(final RecurrenceForm recurrenceForm) {
        final MonthlyRecurrence monthlyRecurrence = new MonthlyRecurrence();
        Optional.ofNullable(recurrenceForm.getInterval()).ifPresent(monthlyRecurrence::setMonthlyInterval);
        Optional.ofNullable(recurrenceForm.getScheduledDay()).ifPresent(monthlyRecurrence::setScheduledDay);

        if (recurrenceForm.isEnableScheduledDayOfWeek()) {
            Optional.ofNullable(recurrenceForm.getScheduledDayOfWeek()).ifPresent(monthlyRecurrence::setScheduledDayOfWeek);
        }
        if (recurrenceForm.isEnableScheduledWeek()) {
            Optional.ofNullable(recurrenceForm.getScheduledWeek()).ifPresent(monthlyRecurrence::setScheduledWeek);
        }
        // Only BY_DAY and BY_WEEK map to a monthly pattern type; any other value leaves it unset.
        if (recurrenceForm.getRecurrencePattern() == RecurrenceForm.RecurrencePattern.BY_DAY) {
            monthlyRecurrence.setMonthlyRecurrencePatternType(MonthlyRecurrencePatternTypeEnum.BY_DAY);
        } else if (recurrenceForm.getRecurrencePattern() == RecurrenceForm.RecurrencePattern.BY_WEEK) {
            monthlyRecurrence.setMonthlyRecurrencePatternType(MonthlyRecurrencePatternTypeEnum.BY_WEEK);
        }
        return monthlyRecurrence;
    }

    /**
     * No interval is copied for yearly recurrence. The scheduled day is copied whenever present,
     * while week, month and day-of-week each depend on their own enable flag.
     */
    private static YearlyRecurrence makeYearlyRecurrence(final RecurrenceForm recurrenceForm) {
        final YearlyRecurrence yearlyRecurrence = new YearlyRecurrence();
        Optional.ofNullable(recurrenceForm.getScheduledDay()).ifPresent(yearlyRecurrence::setScheduledDay);
        if (recurrenceForm.isEnableScheduledWeek()) {
            Optional.ofNullable(recurrenceForm.getScheduledWeek()).ifPresent(yearlyRecurrence::setScheduledWeek);
        }
        if (recurrenceForm.isEnableScheduledMonth()) {
            Optional.ofNullable(recurrenceForm.getScheduledMonth()).ifPresent(yearlyRecurrence::setScheduledMonth);
        }
        if (recurrenceForm.isEnableScheduledDayOfWeek()) {
            Optional.ofNullable(recurrenceForm.getScheduledDayOfWeek()).ifPresent(yearlyRecurrence::setScheduledDayOfWeek);
        }
        // Yearly accepts three patterns, BY_DAY, BY_WEEK and BY_MONTH; anything else leaves the
        // pattern type unset.
        if (recurrenceForm.getRecurrencePattern() == RecurrenceForm.RecurrencePattern.BY_DAY) {
            yearlyRecurrence.setYearlyRecurrencePatternType(YearlyRecurrencePatternTypeEnum.BY_DAY);
        } else if (recurrenceForm.getRecurrencePattern() == RecurrenceForm.RecurrencePattern.BY_WEEK) {
            yearlyRecurrence.setYearlyRecurrencePatternType(YearlyRecurrencePatternTypeEnum.BY_WEEK);
        } else if (recurrenceForm.getRecurrencePattern() == RecurrenceForm.RecurrencePattern.BY_MONTH) {
            yearlyRecurrence.setYearlyRecurrencePatternType(YearlyRecurrencePatternTypeEnum.BY_MONTH);
        }
        return yearlyRecurrence;
    }

    /**
     * Converts by formatting the LocalDateTime as ISO text and parsing that text with the factory.
     * Because LocalDateTime has no offset, the text has none and the calendar's timezone stays
     * undefined.
     */
    private static XMLGregorianCalendar toXmlGregorianCalendar(final LocalDateTime localDateTime,
            final DatatypeFactory factory) {
        return factory.newXMLGregorianCalendar(localDateTime.format(DateTimeFormatter.ISO_DATE_TIME));
    }
}
