package org.talend.components.standardizedate.service;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.standardizedate.configuration.DateColumnConfig;
import org.talend.components.standardizedate.configuration.StandardizeDateConstants;
import org.talend.components.standardizedate.configuration.StandardizeDateProcessorConfiguration;
import org.talend.components.standardizedate.parser.BuiltInDatePatterns;
import org.talend.components.standardizedate.parser.DateParseFailureReason;
import org.talend.components.standardizedate.parser.DateParseResult;
import org.talend.components.standardizedate.parser.DatePatternMatcher;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

@Slf4j
@Service
public class StandardizeDateService {

    public static final String REJECT_REASON_FIELD = "REJECT_REASON";

    public static final String REJECT_FLOW_NAME = "reject";

    public static final String SUGGEST_PARSING_LOCALE = "SUGGEST_PARSING_LOCALE";

    public static final String SUGGEST_OUTPUT_TIME_ZONE = "SUGGEST_OUTPUT_TIME_ZONE";

    private static final String DEFAULT_OUTPUT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private static final String STANDARDIZED_COLUMN_SUFFIX = "_standardized";

    private static final List<String> PARSING_LOCALE_TAGS = StandardizeDateConstants.PARSING_LOCALE_TAGS;

    private static final List<String> OUTPUT_TIME_ZONE_IDS = StandardizeDateConstants.OUTPUT_TIME_ZONE_IDS;

    /**
     * The set is built once per class load, so resolveLocale does not rebuild it for each call.
     */
    private static final Set<String> ISO_LANGUAGES =
            new HashSet<>(Arrays.asList(Locale.getISOLanguages()));

    @Setter
    @Service
    private I18n i18n;

    @Service
    private RecordBuilderFactory factory;

    // Suppress repetitive warnings: a configured Fact Column or Date Column that is missing
    // from the incoming schema is configuration drift, not a per-record event. Without this
    // a 10M-row run with one stale column would emit 10M warnings; track which ones have
    // already been reported across this service's lifetime and emit only the first one.
    private final java.util.Set<String> loggedMissingFactColumns =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final java.util.Set<String> loggedMissingColumns =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static final String CONTEXT_VAR_PREFIX = "context.";

    /**
     * Returns the fixed schema for the {@code main} output flow.
     * Every usable column listed under {@code dateColumns} is added as a single standardized output entry.
     * Name: {@code effectiveColumnName + "_standardized"} upper-cased, type DATETIME, nullable.
     * Entries whose Fact Column or pattern is a context variable are skipped.
     *
     * <p>For the {@code reject} flow, this returns a schema holding only the {@code REJECT_REASON}
     * STRING column.</p>
     *
     * @param configuration the current component configuration
     * @param branch the flow branch that requested schema discovery ({@code main} or {@code reject})
     * @return the fixed schema for the requested flow
     */
    @DiscoverSchemaExtended("StandardizeDateFixColumn")
    public Schema discoverSchemaExtended(@Option("configuration") final StandardizeDateProcessorConfiguration configuration,
            final String branch) {
        // The branch name is compared case-insensitively. A null or any other branch name gets the
        // main schema.
        final boolean isRejectFlow = REJECT_FLOW_NAME.equalsIgnoreCase(branch);

        if (isRejectFlow) {
            return discoverRejectFixedSchema();
        }

        return discoverMainFixedSchema(configuration.getDateColumns(), factory);
    }

    private Schema discoverRejectFixedSchema() {
        // The reject flow mirrors the input columns as STRING and adds a REJECT_REASON STRING column.
        // Because the incoming schema is not present in the configuration, the reject flow exposes the
        // fixed schema with the reject reason column only. The runtime path (buildRejectRecord)
        // mirrors the incoming schema as STRING plus the REJECT_REASON column.
        return factory.newSchemaBuilder(Schema.Type.RECORD)
                .withEntry(factory.newEntryBuilder().withName(REJECT_REASON_FIELD)
                        .withType(Schema.Type.STRING).withNullable(false).build())
                .build();
    }

    private Schema discoverMainFixedSchema(final List<DateColumnConfig> dateColumns,
            final RecordBuilderFactory recordBuilderFactory) {
        final Schema.Builder builder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);

        if (dateColumns != null) {
            for (final DateColumnConfig dc : dateColumns) {
                if (dc == null || dc.getColumn() == null) {
                    continue;
                }

                // A context variable cannot be resolved at design time, so its column is skipped.
                if (isContextVariableExpression(dc.getFactColumn()) || isContextVariableExpression(dc.getPattern())) {
                    continue;
                }

                final String newColumnName = standardizedColumnName(effectiveColumnName(dc));
                final String pattern = dc.getPattern();
                builder.withEntry(recordBuilderFactory.newEntryBuilder().withName(newColumnName)
                        .withType(Schema.Type.DATETIME).withNullable(true)
                        .withProp("field.pattern",
                                pattern == null || pattern.trim().isEmpty() ? DEFAULT_OUTPUT_PATTERN : pattern)
                        .build());
            }
        }

        return builder.build();
    }

    private boolean isContextVariableExpression(final String value) {
        return value != null && value.trim().startsWith(CONTEXT_VAR_PREFIX);
    }

    private String standardizedColumnName(final String column) {
        // Locale.ROOT keeps the upper-casing independent of the JVM default locale, so the
        // generated name is the same on every host. Example: "order_date" becomes
        // "ORDER_DATE_STANDARDIZED".
        return (column + STANDARDIZED_COLUMN_SUFFIX).toUpperCase(Locale.ROOT);
    }

    private String effectiveColumnName(final DateColumnConfig dc) {
        // A non-blank Fact Column takes priority over Column for naming. The output column is
        // named after the Fact Column even when resolveSourceEntry falls back to reading Column.
        return isNotBlank(dc.getFactColumn()) ? dc.getFactColumn() : dc.getColumn();
    }

    /**
     * Builds the main output schema: every input column (as-is) + one standardized DATETIME column
     * appended for each usable {@code dateColumns} entry. The generated column name always upper-cases
     * the effective column, including Fact Column Name, and appends the {@code _standardized} suffix.
     * The standardization pattern is persisted on the appended field's {@code field.pattern} prop.
     * Returns an empty record schema when the incoming schema is {@code null}.
     *
     * @param incomingSchema the schema of the incoming main flow (nullable)
     * @param dateColumns configured source date columns (nullable)
     * @param recordBuilderFactory scoped factory used to build the schema
     * @return the main-flow output schema
     */
    private Schema buildMainOutputSchema(final Schema incomingSchema,
            final List<DateColumnConfig> dateColumns,
            final RecordBuilderFactory recordBuilderFactory) {
        final Schema.Builder builder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);

        // Without an incoming schema there is nothing to mirror, and no standardized column can be
        // resolved against it.
        if (incomingSchema == null) {
            return builder.build();
        }

        // Mirror every input column as-is (name, type, nullable preserved from the incoming edge).
        for (final Schema.Entry entry : incomingSchema.getEntries()) {
            builder.withEntry(entry);
        }

        // Append one standardized DATETIME column per usable dateColumns entry, in configuration order.
        if (dateColumns != null) {
            for (final DateColumnConfig dc : dateColumns) {
                appendStandardizedEntry(builder, incomingSchema, dc, recordBuilderFactory);
            }
        }

        return builder.build();
    }

    /**
     * Appends one standardized DATETIME entry for a {@code dateColumns} entry, silently skipping
     * any entry whose Column is missing from the incoming schema and that has no Fact Column set.
     *
     * @param builder accumulating output schema builder
     * @param incomingSchema incoming schema
     * @param dc configured source date column
     * @param recordBuilderFactory scoped factory used to build the entry
     */
    private void appendStandardizedEntry(final Schema.Builder builder,
            final Schema incomingSchema,
            final DateColumnConfig dc,
            final RecordBuilderFactory recordBuilderFactory) {
        if (dc == null || dc.getColumn() == null) {
            return;
        }

        if (!isColumnResolvable(incomingSchema, dc)) {
            return;
        }

        final String newColumnName = standardizedColumnName(effectiveColumnName(dc));
        final String pattern = dc.getPattern();
        builder.withEntry(recordBuilderFactory.newEntryBuilder().withName(newColumnName)
                .withType(Schema.Type.DATETIME).withNullable(true)
                .withProp("field.pattern",
                        pattern == null || pattern.trim().isEmpty() ? DEFAULT_OUTPUT_PATTERN : pattern)
                .build());
    }

    private boolean isColumnResolvable(final Schema incomingSchema, final DateColumnConfig dc) {
        // A column that exists on the incoming schema is resolvable even when the Fact Column is
        // blank.
        if (incomingSchema.getEntry(dc.getColumn()) != null) {
            return true;
        }

        // Column is not on the incoming schema; still resolvable when a Fact Column is set.
        return isNotBlank(dc.getFactColumn());
    }

    private boolean isNotBlank(final String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Resolves the source field for a single {@code dateColumns} entry.
     *
     * <ul>
     *   <li>If {@code factColumn} is set AND present in the incoming schema, use it.</li>
     *   <li>If {@code factColumn} is set but NOT present in the incoming schema, fall back to
     *       {@code column} and emit a WARN log once.</li>
     *   <li>If {@code factColumn} is unset, look up by {@code column} directly.</li>
     * </ul>
     *
     * @param inputSchema incoming schema
     * @param dc configured date column
     * @return the resolved source field, or {@code null} when neither {@code factColumn}
     *         nor {@code column} can be found in the incoming schema
     */
    private Schema.Entry resolveSourceEntry(final Schema inputSchema,
            final DateColumnConfig dc) {
        if (isNotBlank(dc.getFactColumn())) {
            final Schema.Entry factEntry = inputSchema.getEntry(dc.getFactColumn());
            if (factEntry != null) {
                return factEntry;
            }

            // factColumn is set but missing from the incoming schema. Log once per distinct
            // factColumn/column pair and fall back to column.
            final String dedupKey = dc.getFactColumn() + "|" + dc.getColumn();
            // Set.add returns false for a key that was already reported, so each pair warns only
            // once. The sets are concurrent because records may be processed in parallel by this
            // shared service. When no Fact Column is set, the key still includes the literal
            // "null", e.g. "null|col".
            if (loggedMissingFactColumns.add(dedupKey)) {
                log.warn("Fact Column '{}' configured for Date Column '{}' was not found on the incoming schema; falling back to Column",
                        dc.getFactColumn(), dc.getColumn());
            }
        }

        final Schema.Entry columnEntry = inputSchema.getEntry(dc.getColumn());
        if (columnEntry == null) {
            // Misconfiguration: the Date Column does not match any field on the incoming
            // schema, so nothing is standardized for it. Surface it via WARN once per
            // factColumn/column pair.
            final String dedupKey = dc.getFactColumn() + "|" + dc.getColumn();
            // This set is separate from loggedMissingFactColumns, so a pair whose Fact Column and
            // Column are both missing logs both warnings once each.
            if (loggedMissingColumns.add(dedupKey)) {
                log.warn("Date Column '{}' was not found on the incoming schema{}; nothing to standardize for this column",
                        dc.getColumn(),
                        isNotBlank(dc.getFactColumn()) ? " (Fact Column '" + dc.getFactColumn() + "' was not found either)" : "");
            }
        }
        return columnEntry;
    }

    /**
     * Assembles the candidate pattern list.
     *
     * <p>Order: built-in patterns (when {@code useBuiltInPatterns=true}), followed by the non-blank
     * entries of {@code additionalPatterns}. Each additional pattern is validated with
     * {@link DateTimeFormatter#ofPattern(String, Locale)} immediately; the first invalid pattern
     * triggers {@link ComponentException} with {@link I18n#invalidAdditionalPattern(String)}.
     * An empty resulting list is only logged as a warning.</p>
     *
     * @param configuration runtime configuration
     * @return candidate pattern list (passed to {@link DatePatternMatcher})
     * @throws ComponentException when an additional pattern or a per-column pattern is invalid
     */
    public List<String> resolveCandidatePatterns(final StandardizeDateProcessorConfiguration configuration) {
        final List<String> patterns = new ArrayList<>();
        // Track every pattern already in the candidate list (built-in first, then whatever
        // additionalPatterns has accumulated) on one Set so the duplicate check is O(1) per entry instead
        // of an inline O(n) contains(). A duplicate is a user misconfiguration (they re-typed a
        // built-in or repeated their own line), not a data event, so the right behaviour is to warn,
        // continue, and not append the duplicate.
        final java.util.Set<String> seenPatterns = new java.util.HashSet<>();

        if (configuration.isUseBuiltInPatterns()) {
            // Built-in patterns come first, so the matcher receives them ahead of the user's
            // Additional Patterns. Seeding seenPatterns with them makes a re-typed built-in count
            // as a duplicate.
            patterns.addAll(BuiltInDatePatterns.ORDERED_PATTERNS);
            // The duplicate check is exact string equality: "yyyy-MM-dd" and " yyyy-MM-dd" are
            // different entries.
            seenPatterns.addAll(BuiltInDatePatterns.ORDERED_PATTERNS);
        }

        if (configuration.getAdditionalPatterns() != null) {
            for (final String pattern : configuration.getAdditionalPatterns()) {
                if (pattern == null || pattern.trim().isEmpty()) {
                    continue;
                }

                // Validate up-front so bad patterns surface at runtime start, not mid-stream during record processing.
                // validatePatternSyntax throws ComponentException for an invalid pattern, aborting the build;
                // that also guarantees we never log a "duplicate" for a pattern we then reject.
                validatePatternSyntax(pattern);

                // validatePatternSyntax passed, so appending here is safe: the duplicate
                // check below only skips legitimate-but-redundant entries, every appended pattern is
                // already proven to parse.
                if (seenPatterns.add(pattern)) {
                    // The pattern is added untrimmed, exactly as configured. Blank entries were
                    // already skipped above.
                    patterns.add(pattern);
                } else {
                    log.warn("Duplicate Additional Pattern '{}' - already present as a built-in pattern or an earlier Additional Pattern; skipping the duplicate.",
                            pattern);
                }
            }
        }

        // Validate each dateColumn's optional per-column pattern here too, so a bad value aborts the job at
        // runtime start (like additionalPatterns). A blank pattern is allowed; only a non-blank,
        // unparseable pattern is rejected, with I18n.invalidDateColumnPattern naming the offending column.
        validateDateColumnPatterns(configuration.getDateColumns());

        // An empty list is not an error. The job runs, and every non-blank STRING date value then
        // fails to parse.
        if (patterns.isEmpty()) {
            log.warn(
                    "No candidate date/time pattern is configured (Use Built-in Patterns is disabled and no usable Additional Pattern is set) - every Date Column value will fail to parse.");
        }

        return patterns;
    }

    /**
     * Validates the optional per-column {@code pattern} of each {@link DateColumnConfig}.
     *
     * <p>Entries with a {@code null} or blank pattern are skipped. Only a non-blank pattern is parsed with
     * {@link DateTimeFormatter#ofPattern(String, Locale)}.
     * The first unparseable pattern throws {@link ComponentException} with the message from
     * {@link I18n#invalidDateColumnPattern(String, String)}, naming the column. A {@code null}
     * {@code dateColumns} list is a no-op.</p>
     *
     * @param dateColumns per-column configuration list (nullable)
     * @throws ComponentException when a non-blank per-column pattern is not parseable by the Java parser
     */
    private void validateDateColumnPatterns(final List<DateColumnConfig> dateColumns) {
        if (dateColumns == null) {
            return;
        }
        for (final DateColumnConfig dc : dateColumns) {
            final String pattern = dc == null ? null : dc.getPattern();
            if (pattern == null || pattern.trim().isEmpty()) {
                continue;
            }
            try {
                // Locale.ENGLISH is used only to check pattern syntax. Parsing later uses the
                // resolved Parsing Locale, so a pattern that passes here can still fail to match
                // localized text.
                DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
            } catch (final IllegalArgumentException e) {
                // Name the offending column so a multi-column job tells the user exactly which per-column
                // pattern field to fix.
                log.error("Invalid Date Column pattern '{}' for column '{}'", pattern, dc.getColumn(), e);
                throw new ComponentException(i18n.invalidDateColumnPattern(dc.getColumn(), pattern), e);
            }
        }
    }

    /**
     * Validates an additional pattern with the Java parser; an {@link IllegalArgumentException}
     * is turned into a {@link ComponentException}.
     *
     * @param pattern candidate pattern literal
     * @throws ComponentException when the pattern cannot be parsed by {@link DateTimeFormatter#ofPattern(String, Locale)}
     */
    private void validatePatternSyntax(final String pattern) {
        try {
            DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        } catch (final IllegalArgumentException e) {
            log.error("Invalid Additional Pattern '{}'", pattern, e);
            throw new ComponentException(i18n.invalidAdditionalPattern(pattern), e);
        }
    }

    /**
     * Resolves {@link ZoneId} from {@code outputTimeZone}.
     *
     * <p>A blank value falls back to {@code UTC}. Unknown zone IDs throw {@link ComponentException}
     * with {@link I18n#invalidOutputTimeZone(String)}.</p>
     *
     * @param outputTimeZone configured zone ID, or null/blank
     * @return resolved zone (UTC when blank)
     * @throws ComponentException when {@link ZoneId#of(String)} fails
     */
    public ZoneId resolveZoneId(final String outputTimeZone) {
        // Only a null or blank value defaults to UTC. A non-blank value is passed to ZoneId.of as
        // given, and ZoneId.of accepts both region IDs and offsets such as "+02:00".
        final String zone = outputTimeZone == null || outputTimeZone.trim().isEmpty()
                ? "UTC"
                : outputTimeZone;
        try {
            return ZoneId.of(zone);
        } catch (final DateTimeException e) {
            log.error("Invalid Output Time Zone '{}'", outputTimeZone, e);
            throw new ComponentException(i18n.invalidOutputTimeZone(outputTimeZone), e);
        }
    }

    /**
     * Resolves {@link Locale} from {@code parsingLocale}.
     *
     * <p>Blank falls back to English. Two fallback paths:
     * {@link Locale.Builder#setLanguageTag} enforces BCP 47 (a malformed tag throws
     * {@link java.util.IllformedLocaleException}), and {@link Locale#forLanguageTag} is lenient, so its
     * language subtag is additionally checked against the ISO-639 language codes. Both cases fall back
     * to {@link Locale#ENGLISH} with a WARN so the operator can see that their locale choice was
     * not used. Well-formed tags with a known language (e.g. {@code "en-US"}) are preserved on output.</p>
     *
     * @param parsingLocale configured BCP 47 language tag, or null/blank
     * @return resolved locale (English when blank, malformed, or with an unrecognized language subtag)
     */
    public Locale resolveLocale(final String parsingLocale) {
        if (parsingLocale == null || parsingLocale.trim().isEmpty()) {
            return Locale.ENGLISH;
        }
        // Surrounding whitespace is trimmed before the tag is validated and parsed.
        final String tag = parsingLocale.trim();
        try {
            // setLanguageTag enforces BCP 47 syntax; the result is discarded (validation only).
            new Locale.Builder().setLanguageTag(tag);
        } catch (final java.util.IllformedLocaleException e) {
            log.warn("Invalid Parsing Locale '{}' ({}) - falling back to the default Parsing Locale '{}'",
                    tag, e.getMessage(), Locale.ENGLISH.toLanguageTag());
            return Locale.ENGLISH;
        }
        // forLanguageTag is lenient: it may return a Locale with an empty or unknown language subtag.
        // Reject the empty case and any language subtag that is not a recognized ISO-639 code.
        final Locale locale = Locale.forLanguageTag(tag);
        final String language = locale.getLanguage();
        // Both a missing language subtag and one outside Locale.getISOLanguages() fall back to
        // English. A valid tag such as "en-US" keeps its region.
        if (language.isEmpty() || !ISO_LANGUAGES.contains(language)) {
            log.warn("Unrecognized Parsing Locale '{}' (language subtag '{}' is not a valid ISO-639 language code) - falling back to the default Parsing Locale '{}'",
                    tag, language, Locale.ENGLISH.toLanguageTag());
            return Locale.ENGLISH;
        }
        return locale;
    }

    /**
     * Suggestion API for {@code parsingLocale}.
     *
     * <p>Always returns the curated {@link StandardizeDateConstants#PARSING_LOCALE_TAGS} list.
     * The constant is <em>not</em> a restriction — {@link #resolveLocale(String)} accepts any
     * BCP 47 language tag, and a user-typed tag outside the list still applies. The list is
     * returned with {@code cacheable=true}. The {@code label} shown to the user follows the
     * pattern {@code "<English name> (<tag>)"}, e.g. {@code "Japanese (ja)"}.</p>
     *
     * @return a cacheable suggestion set covering {@link StandardizeDateConstants#PARSING_LOCALE_TAGS}
     */
    @Suggestions(SUGGEST_PARSING_LOCALE)
    public SuggestionValues getParsingLocaleSuggestions() {
        final List<SuggestionValues.Item> items = new ArrayList<>();
        for (final String tag : PARSING_LOCALE_TAGS) {
            final String label = Locale.forLanguageTag(tag)
                    .getDisplayName(Locale.ENGLISH) + " (" + tag + ")";
            items.add(new SuggestionValues.Item(tag, label));
        }
        // cacheable=true lets the studio reuse the list, which is safe because it depends only on
        // constants.
        return new SuggestionValues(true, items);
    }

    /**
     * Suggestion API for {@code outputTimeZone}.
     *
     * <p>Always returns the curated {@link StandardizeDateConstants#OUTPUT_TIME_ZONE_IDS} list.
     * The constant is <em>not</em> a restriction — {@link #resolveZoneId(String)} calls
     * {@link ZoneId#of(String)}, and a user-typed ID outside the list still applies. The list is
     * returned with {@code cacheable=true}. {@code label == value} because zone IDs are
     * self-explanatory; no extra display name is added.</p>
     *
     * @return a cacheable suggestion set covering {@link StandardizeDateConstants#OUTPUT_TIME_ZONE_IDS}
     */
    @Suggestions(SUGGEST_OUTPUT_TIME_ZONE)
    public SuggestionValues getOutputTimeZoneSuggestions() {
        final List<SuggestionValues.Item> items = new ArrayList<>();
        for (final String zoneId : OUTPUT_TIME_ZONE_IDS) {
            items.add(new SuggestionValues.Item(zoneId, zoneId));
        }
        // Label and value are the same zone ID string, so the stored value is exactly what the
        // user selected.
        return new SuggestionValues(true, items);
    }

    /**
     * Standardizes every configured date/time column on a single incoming record.
     *
     * <p>Each configured {@code column} is read from the incoming record under
     * {@code factColumn} (fallback {@code column}) according to its schema type.
     * {@code STRING} is parsed with {@link DatePatternMatcher}, {@code LONG} (epoch millis) and
     * {@code INT} (epoch seconds) are converted via {@link Instant}, and {@code DATETIME} is
     * copied while converting it to the resolved zone (same instant). Any other type with a
     * non-null value throws {@link ComponentException}.</p>
     *
     * <p>When a row has at least one parse failure, the per-field failure reasons are joined by
     * {@code "; "}. When {@code sendUnparseableRowsToReject=true}, the returned reject outcome is a
     * single record containing every original input column rendered as {@code String}
     * plus {@code REJECT_REASON}; otherwise the main outcome carries a record where every failing
     * standardized field is {@code null}.</p>
     *
     * @param input incoming record
     * @param configuration runtime configuration
     * @param candidatePatterns pre-resolved candidate pattern list
     * @param locale resolved locale
     * @param zoneId resolved zone ID
     * @param recordBuilderFactory Talend SDK record factory
     * @return main and optional reject payloads
     */
    public StandardizationOutcome standardize(final Record input,
                                              final StandardizeDateProcessorConfiguration configuration,
                                              final List<String> candidatePatterns,
                                              final Locale locale,
                                              final ZoneId zoneId,
                                              final RecordBuilderFactory recordBuilderFactory) {
        final Schema inputSchema = input.getSchema();
        final Schema mainSchema = buildMainOutputSchema(inputSchema, configuration.getDateColumns(), recordBuilderFactory);

        // The main record builder copies all input columns and adds the standardized columns.
        final Record.Builder mainBuilder = recordBuilderFactory.newRecordBuilder(mainSchema);

        // A row is a reject candidate only when one or more string fields failed to parse.
        // The failure reasons are joined by "; " into a single REJECT_REASON string.
        final java.util.List<String> failureReasons = new java.util.ArrayList<>();

        // One parsing snapshot shared by every field of this record.
        final ParsingContext parsingContext = new ParsingContext(
                candidatePatterns,
                locale,
                zoneId,
                ResolverStyle.valueOf(configuration.getResolverStyle().name()));

        // Copy all input columns as-is before standardizing the date entries.
        for (final Schema.Entry entry : inputSchema.getEntries()) {
            // Input values are copied before the standardized fields are written. The standardized
            // entries come after the input entries in mainSchema.
            mainBuilder.with(entry, input.get(Object.class, entry.getName()));
        }

        // Process each dateColumns entry independently. An entry whose source column cannot be
        // found on the incoming schema (resolveSourceEntry returns null) is skipped.
        if (configuration.getDateColumns() != null) {
            for (final DateColumnConfig dc : configuration.getDateColumns()) {
                if (dc == null || dc.getColumn() == null) {
                    continue;
                }

                final Schema.Entry sourceEntry = resolveSourceEntry(inputSchema, dc);
                if (sourceEntry == null) {
                    // Source column missing on incoming; nothing is written for this entry.
                    continue;
                }

                // The lookup name is derived exactly as in appendStandardizedEntry, so both places
                // must keep using standardizedColumnName(effectiveColumnName(dc)). For example, a
                // Fact Column "order_date" gives "ORDER_DATE_STANDARDIZED". A source that resolves
                // here always has a matching schema entry, because appendStandardizedEntry accepts
                // every entry whose Column or Fact Column is set and present.
                final Schema.Entry newEntry = mainSchema.getEntry(standardizedColumnName(effectiveColumnName(dc)));
                standardizeField(input, sourceEntry, newEntry, parsingContext, mainBuilder, failureReasons);
            }
        }

        // When rejects are enabled, a row with any failure produces only the reject record and
        // mainBuilder is discarded. The row never reaches both flows. With rejects disabled,
        // failures only leave the standardized fields null.
        if (!failureReasons.isEmpty() && configuration.isSendUnparseableRowsToReject()) {
            // Reject role: copy every input column, then add REJECT_REASON.
            final Record rejectRecord = buildRejectRecord(input, failureReasons, recordBuilderFactory);
            return new StandardizationOutcome(null, rejectRecord);
        }

        final Record mainRecord = mainBuilder.build();
        return new StandardizationOutcome(mainRecord, null);
    }

    /**
     * Standardizes one date/time input field.
     *
     * <p>{@code STRING} is matched by {@link DatePatternMatcher#match}. {@code LONG} (epoch
     * millis) and {@code INT} (epoch seconds) bypass pattern matching and are converted via
     * {@code Instant}. {@code DATETIME} is converted to the target zone with
     * {@link ZonedDateTime#withZoneSameInstant(ZoneId)}. Null and blank values write a null
     * standardized value without a failure reason. Other types throw {@link ComponentException}
     * unless their value is null.</p>
     *
     * @param failureReasons list that collects a failure reason when a {@code STRING} value cannot be parsed
     */
    private void standardizeField(final Record input, final Schema.Entry sourceEntry, final Schema.Entry newEntry,
                                  final ParsingContext parsingContext, final Record.Builder mainBuilder,
                                  final java.util.List<String> failureReasons) {
        final String sourceFieldName = sourceEntry.getName();
        final Schema.Type sourceType = sourceEntry.getType();
        if (sourceType == Schema.Type.DATETIME) {
            final ZonedDateTime sourceValue = input.get(ZonedDateTime.class, sourceFieldName);
            // withZoneSameInstant keeps the same point in time and changes only the zone. For
            // example, 2024-01-01T12:00Z in Europe/Paris becomes 13:00+01:00.
            final ZonedDateTime converted = sourceValue == null ? null : sourceValue.withZoneSameInstant(parsingContext.zoneId());
            mainBuilder.withDateTime(newEntry.getName(), converted);
            return;
        }

        // Epoch sources skip pattern matching entirely, so the candidate patterns and the locale
        // have no effect on them.
        if (sourceType == Schema.Type.LONG || sourceType == Schema.Type.INT) {
            standardizeEpochField(input, sourceEntry, newEntry, parsingContext, mainBuilder);
            return;
        }

        if (sourceType != Schema.Type.STRING) {
            // A null on an unsupported type is tolerated so that sparse data does not abort the
            // job. Any non-null value of such a type stops processing with a ComponentException.
            if (input.get(Object.class, sourceFieldName) == null) {
                // A null value on an unsupported source type is treated as no value; the output is null without a failure.
                mainBuilder.withDateTime(newEntry.getName(), (ZonedDateTime) null);
                return;
            }
            // An unsupported non-null type is a configuration error, not a data error. It aborts
            // the run instead of being sent to reject.
            throw new ComponentException(i18n.unsupportedColumnType(sourceFieldName, sourceType.name()));
        }

        final String rawValue = input.get(String.class, sourceFieldName);

        // Blank strings behave like null: they produce no reject reason, so such a row is never
        // routed to reject on their account.
        if (rawValue == null || rawValue.trim().isEmpty()) {
            // null and blank are handled alike: the standardized value is null and no failure is recorded.
            // The input column keeps its original value via the `with(Object)` pass-through on mainBuilder.
            mainBuilder.withDateTime(newEntry.getName(), (ZonedDateTime) null);
            return;
        }

        // Surrounding whitespace is removed before matching. The trimmed value is also the one
        // quoted in the failure reason.
        final String trimmedValue = rawValue.trim();
        final DateParseResult result = DatePatternMatcher.match(
                trimmedValue, parsingContext.candidatePatterns(), parsingContext.locale(),
                parsingContext.zoneId(), parsingContext.resolverStyle());
        if (result.isMatched()) {
            mainBuilder.withDateTime(newEntry.getName(), result.getParsedValue());
        } else {
            // The match result classifies the cause, which selects the reason message.
            failureReasons.add(buildParseFailureReason(sourceFieldName, trimmedValue, result));
            mainBuilder.withDateTime(newEntry.getName(), (ZonedDateTime) null);
        }
    }

    /**
     * Builds the per-column reject reason for a {@code STRING} parse failure. Distinguishes a
     * field value out of range ({@code columnFieldValueOutOfRange}) and an invalid calendar date
     * ({@code columnInvalidCalendarDate}) from a plain parse miss ({@code columnParseFailure}) using the
     * {@link DateParseFailureReason} recorded by {@link DatePatternMatcher#match}.
     *
     * @param field source column name appearing in the reason
     * @param value trimmed input value
     * @param result parse result with a populated failure reason
     * @return localized reason for the row's {@code REJECT_REASON}
     */
    private String buildParseFailureReason(final String field, final String value,
                                           final DateParseResult result) {
        final DateParseFailureReason reason = result.getFailureReason();
        if (reason == DateParseFailureReason.FIELD_VALUE_OUT_OF_RANGE) {
            // The failure detail from the matcher is passed through, so the message can name the
            // offending field value.
            return i18n.columnFieldValueOutOfRange(field, value, result.getFailureDetail());
        }
        if (reason == DateParseFailureReason.INVALID_CALENDAR_DATE) {
            return i18n.columnInvalidCalendarDate(field, value, result.getFailureDetail());
        }
        // Any other reason falls back to the generic parse-failure message.
        return i18n.columnParseFailure(field, value);
    }

    /**
     * Standardizes a {@code LONG} (epoch milliseconds) or {@code INT} (epoch seconds) input field:
     * reads the raw epoch value, converts it via {@link Instant}
     * ({@code ofEpochMilli} for {@code LONG}, {@code ofEpochSecond} for {@code INT}) to the resolved zone,
     * and writes it through {@code withDateTime}. A null epoch value writes a null DATETIME.
     */
    private void standardizeEpochField(final Record input, final Schema.Entry sourceEntry, final Schema.Entry newEntry,
                                       final ParsingContext parsingContext, final Record.Builder mainBuilder) {

        // Both LONG and INT sources are read through Long.class. Only the schema type decides the
        // unit: LONG is taken as epoch milliseconds and INT as epoch seconds.
        final Long epochValue = (Long) input.get(Long.class, sourceEntry.getName());
        if (epochValue == null) {
            mainBuilder.withDateTime(newEntry.getName(), (ZonedDateTime) null);
            return;
        }

        // Worked example: LONG 86400000 and INT 86400 both give 1970-01-02T00:00:00Z, which is
        // then shown in the resolved zone. Treating an INT value as milliseconds would shift it by
        // a factor of 1000.
        final Instant instant = sourceEntry.getType() == Schema.Type.LONG
                ? Instant.ofEpochMilli(epochValue)
                : Instant.ofEpochSecond(epochValue);
        mainBuilder.withDateTime(newEntry.getName(), instant.atZone(parsingContext.zoneId()));
    }

    /**
     * The snapshot is built once per record and passed to every field. All columns of a row
     * therefore share the same patterns, locale, zone and resolver style.
     */
    private record ParsingContext(List<String> candidatePatterns, Locale locale, ZoneId zoneId,
            ResolverStyle resolverStyle) {
    }

    /**
     * Builds a reject record from an incoming source row, copying every column as a string and
     * appending {@code REJECT_REASON}.
     *
     * @param input incoming record
     * @param failureReasons list of failure reasons
     * @param recordBuilderFactory Talend SDK record factory
     * @return reject record
     */
    private Record buildRejectRecord(final Record input, final java.util.List<String> failureReasons,
                                     final RecordBuilderFactory recordBuilderFactory) {
        // The reject schema copies the input columns as nullable STRING and appends the reject reason column.
        final Schema.Builder schemaBuilder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);
        for (final Schema.Entry entry : input.getSchema().getEntries()) {
            // Input types are dropped so that every original value, including ones that failed to
            // parse, fits the reject schema.
            schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName(entry.getName())
                    .withType(Schema.Type.STRING).withNullable(true).build());
        }
        // REJECT_REASON comes after every mirrored input column and is non-nullable. It is always
        // set, because reject records are only built when at least one reason exists.
        schemaBuilder.withEntry(recordBuilderFactory.newEntryBuilder().withName(REJECT_REASON_FIELD)
                .withType(Schema.Type.STRING).withNullable(false).build());
        final Schema rejectSchema = schemaBuilder.build();

        final Record.Builder rejectBuilder = recordBuilderFactory.newRecordBuilder(rejectSchema);
        for (final Schema.Entry entry : input.getSchema().getEntries()) {
            final Object value = input.get(Object.class, entry.getName());
            // Values are rendered with String.valueOf, so a DATETIME value appears in its toString
            // form and null stays null.
            rejectBuilder.withString(entry.getName(), value == null ? null : String.valueOf(value));
        }
        // Reasons keep the dateColumns order. Two failures give "reason A; reason B".
        rejectBuilder.withString(REJECT_REASON_FIELD, String.join("; ", failureReasons));
        return rejectBuilder.build();
    }

    /**
     * Outcome of standardizing one incoming record.
     *
     * @param mainRecord record for the {@code main} output flow, or {@code null} when the record was routed to reject
     * @param rejectRecord record for the {@code reject} output flow, or {@code null} when the record was not rejected
     */
    public record StandardizationOutcome(Record mainRecord, Record rejectRecord) {
    }
}
