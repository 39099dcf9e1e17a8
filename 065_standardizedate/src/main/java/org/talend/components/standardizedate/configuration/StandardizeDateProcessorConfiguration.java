/*
 * Holds every user setting for the processor: the list of columns to standardize plus the parsing
 * and error-handling options on the Advanced tab. Lombok generates getters and setters, and
 * chained accessors make each setter return this, so a configuration can be built fluently, e.g.
 * new
 * StandardizeDateProcessorConfiguration().setDieOnError(false).setOutputTimeZone("Europe/Paris").
 * The processor resolves parsingLocale and outputTimeZone once at startup and checks dieOnError
 * when a row fails; the whole object also goes to the service for pattern resolution and
 * standardization.
 */
package org.talend.components.standardizedate.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Configuration for the standardize-date processor. Carries an arbitrary-size array of
 * columns-to-standardize (each with its own pattern) - see {@link DateColumnConfig}.
 */
@Getter
@Setter
@Accessors(chain = true)
@GridLayouts({
        // Only dateColumns sits on the main form; every other option is grouped under the Advanced
        // layout in the order listed.
        @GridLayout(@GridLayout.Row("dateColumns")),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row("useBuiltInPatterns"),
                @GridLayout.Row("additionalPatterns"),
                @GridLayout.Row("parsingLocale"),
                @GridLayout.Row("outputTimeZone"),
                @GridLayout.Row("resolverStyle"),
                @GridLayout.Row("sendUnparseableRowsToReject"),
                @GridLayout.Row("dieOnError") })
})
@Documentation("Configuration for the StandardizeDate processor: which columns to standardize, the pattern library used to parse them, and how unparseable rows are handled.")
public class StandardizeDateProcessorConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    // Starts as an empty mutable list, so a freshly built instance returns an empty list rather
    // than null even though the option is required.
    @Option
    @Required
    @Documentation("The incoming schema column(s) to standardize, each with the pattern used to format its standardized output. Every original column is left unchanged on the main flow; for each configured Date Column, a new column (named \"<COLUMN>_STANDARDIZED\") is added, typed Date, holding the parsed value using this column's own Pattern.")
    private List<DateColumnConfig> dateColumns = new ArrayList<>();

    // Defaults to true, so a fresh configuration tries the built-in library before any additional
    // pattern.
    @Option
    @Documentation("Enables the built-in common date/time pattern library (ISO date/timestamp, EU dd.MM.yyyy / dd-MM-yyyy / dd/MM/yyyy, yyyy/MM/dd, compact yyyyMMdd, US MM/dd/yyyy, ...), tried in a fixed EU-before-US order before any Additional Patterns. Disable this to rely solely on Additional Patterns.")
    private boolean useBuiltInPatterns = true;

    // Order matters: entries are tried in list order, so a more specific pattern should come
    // before a looser one that could also match the same text.
    @Option
    @Documentation("Extra date/time patterns, tried in the listed order after the built-in patterns (when enabled). Uses java.time.format.DateTimeFormatter pattern syntax, e.g. \"dd MMM yyyy\".")
    private List<String> additionalPatterns = new ArrayList<>();

    // Stored as a tag string and turned into a Locale only once, by service.resolveLocale in the
    // processor's init, so changing it afterwards has no effect on a running instance.
    @Option
    @Suggestable(value = StandardizeDateConstants.SUGGEST_PARSING_LOCALE, parameters = {})
    @Documentation("Locale used for month-name / AM-PM parsing of text-based dates (e.g. \"en\", \"fr\"). Defaults to English.")
    private String parsingLocale = "en";

    // STRICT by default, so calendar-impossible values such as a 30th of February are not accepted
    // unless this is relaxed.
    @Option
    @Documentation("Controls how strictly a Date Column value's calendar fields (e.g. day-of-month) are resolved, mirroring java.time.format.ResolverStyle: Strict rejects calendar-impossible values (e.g. \"2024-02-30\") even when the pattern shape matches; Smart resolves them using sensible defaults; Lenient resolves them as leniently as possible. Applied to every configured Date Column.")
    private ResolverStyleOption resolverStyle = ResolverStyleOption.STRICT;

    // Stored as an id string such as "UTC" and turned into a ZoneId only once, by
    // service.resolveZoneId in the processor's init.
    @Option
    @Suggestable(value = StandardizeDateConstants.SUGGEST_OUTPUT_TIME_ZONE, parameters = {})
    @Documentation("Time zone id (e.g. \"UTC\", \"Europe/Paris\") used to resolve a Date Column value into an absolute instant. Only applies to a text Date Column value whose Pattern carries no explicit offset/zone (e.g. \"yyyy-MM-dd HH:mm:ss\"), since such a value has no time zone of its own and this setting decides which zone its local date/time is understood to be in. Has no effect on a Date Column value that already carries its own offset/zone (a Pattern such as \"yyyy-MM-dd HH:mm:ssXXX\" or \"yyyy-MM-dd HH:mm:ss VV\", a Date-typed column, or a Long/Integer epoch timestamp column): those values are already anchored to an absolute instant.")
    private String outputTimeZone = "UTC";

    // Independent of dieOnError, which governs only runtime exceptions caught in the processor,
    // not parse outcomes.
    @Option
    @Documentation("Whether rows containing an unparseable Date Column value are routed to the reject flow. When disabled, an unparseable value is passed through unchanged on the main flow instead.")
    private boolean sendUnparseableRowsToReject = true;

    // Checked in the processor's catch block: true rethrows the runtime exception and stops the
    // job; false logs it and drops the row from both the main and reject flows.
    @Option
    @Documentation("Stops the job on the first unexpected runtime error rather than logging and continuing. This does not apply to per-row date parse mismatches, which are always expected outcomes handled via the reject flow (or passthrough), never runtime errors.")
    private boolean dieOnError = true;

}
