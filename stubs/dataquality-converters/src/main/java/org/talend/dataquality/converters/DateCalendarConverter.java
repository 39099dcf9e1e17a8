// Stand-in for the maker's data-quality DateCalendarConverter: re-writes a date of one calendar
// (chronology, pattern, locale) in another calendar.
package org.talend.dataquality.converters;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.chrono.Chronology;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.util.Locale;

public class DateCalendarConverter {

    private final DateTimeFormatter parser;

    private final DateTimeFormatter formatter;

    private final Chronology fromChronology;

    private final Chronology toChronology;

    public DateCalendarConverter(final String fromPattern, final String toPattern, final Chronology fromChronology,
            final Chronology toChronology, final Locale fromLocale, final Locale toLocale) {
        this.fromChronology = fromChronology;
        this.toChronology = toChronology;
        this.parser = fromPattern == null ? null : formatter(fromPattern, fromChronology, fromLocale);
        this.formatter = toPattern == null ? null : formatter(toPattern, toChronology, toLocale);
    }

    protected static DateTimeFormatter formatter(final String pattern, final Chronology chronology, final Locale locale) {
        return new DateTimeFormatterBuilder().parseCaseInsensitive().parseLenient().appendPattern(pattern)
                .toFormatter(locale).withChronology(chronology).withResolverStyle(ResolverStyle.LENIENT);
    }

    /** The ISO date of a text in the source calendar. */
    protected LocalDate parse(final String text) {
        return LocalDate.from(fromChronology.date(parser.parse(text.trim())));
    }

    /** The text of an ISO date in the target calendar. */
    protected String format(final LocalDate date) {
        return formatter.format(toChronology == null ? date : toChronology.date(date));
    }

    /** The date in the target calendar; a value that does not parse is returned unchanged. */
    public String convert(final String value) {
        if (value == null || value.trim().isEmpty()) {
            return value;
        }
        try {
            return format(parse(value));
        } catch (DateTimeException e) {
            return value;
        }
    }

    static Chronology iso() {
        return IsoChronology.INSTANCE;
    }
}
