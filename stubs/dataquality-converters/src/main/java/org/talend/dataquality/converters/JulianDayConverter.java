// Stand-in for the maker's data-quality JulianDayConverter: converts between a calendar date and a
// day-number field (Julian day, modified Julian day, Rata Die, epoch day), or between two such fields.
package org.talend.dataquality.converters;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.chrono.Chronology;
import java.time.temporal.TemporalField;
import java.util.Locale;

public class JulianDayConverter extends DateCalendarConverter {

    private final TemporalField fromField;

    private final TemporalField toField;

    /** Calendar date (chronology, pattern, locale) to a day number. */
    public JulianDayConverter(final Chronology chronology, final String pattern, final Locale locale,
            final TemporalField toField) {
        super(pattern, null, chronology, null, locale, null);
        this.fromField = null;
        this.toField = toField;
    }

    /** Day number to a calendar date (chronology, pattern, locale). */
    public JulianDayConverter(final TemporalField fromField, final Chronology chronology, final String pattern,
            final Locale locale) {
        super(null, pattern, null, chronology, null, locale);
        this.fromField = fromField;
        this.toField = null;
    }

    /** Day number to another day number. */
    public JulianDayConverter(final TemporalField fromField, final TemporalField toField) {
        super(null, null, null, null, null, null);
        this.fromField = fromField;
        this.toField = toField;
    }

    @Override
    public String convert(final String value) {
        if (value == null || value.trim().isEmpty()) {
            return value;
        }
        try {
            final LocalDate date = fromField == null ? parse(value)
                    : LocalDate.MIN.with(fromField, Long.parseLong(value.trim()));
            return toField == null ? format(date) : String.valueOf(date.getLong(toField));
        } catch (DateTimeException | NumberFormatException e) {
            return value;
        }
    }
}
