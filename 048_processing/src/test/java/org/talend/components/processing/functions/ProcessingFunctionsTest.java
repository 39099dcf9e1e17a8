/*
 * End-to-end tests that run processors of the ProcessingFunctions family in an in-process Host on
 * a few JSON rows and compare one output column per row. A BeforeAll step writes a two-category
 * semantic dictionary into a temporary Maven-style repository and points the dq.dictionary system
 * properties at it; the semantic tests rely on it. The helpers records, run and columns turn flat
 * name-value pairs into options prefixed with configuration., and run and columns also add the
 * target fields and the scope. The last tests check a custom date pattern directly and count the
 * functions in the component listing.
 */
package org.talend.components.processing.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.components.processing.date.DatePattern;
import org.talend.components.processing.date.DateUtils;
import org.talend.components.processing.functions.configuration.NewDatePatternConfiguration;
import org.talend.components.processing.functions.dates.changedatepattern.ChangeDatePatternConfiguration;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.runtime.host.Host;

/**
 * Every processor of the family run through the host on a few rows, one with a value the function checks for.
 */
class ProcessingFunctionsTest {

    /**
     * One host is shared by all tests, and the system properties set in dictionary stay set for
     * the whole class.
     */
    private static final Host HOST = new Host();

    @TempDir
    static Path tmp;

    /** A semantic dictionary (COLOUR values, ZIP regex) in a local Maven repository, used through the handler. */
    @BeforeAll
    static void dictionary() throws IOException {
        // Version directory 1 of the semantics artifact; it matches the jar name semantics-1.jar
        // and the release named in maven-metadata.xml one level up.
        Path version = Files.createDirectories(tmp.resolve("repo/bucket/t1/semantics/1"));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(jar)) {
            zip.putNextEntry(new ZipEntry("categories.txt"));
            // Each line is name|kind|content: COLOUR lists its values after DICT, and ZIP gives a
            // regular expression after REGEX.
            zip.write("COLOUR|DICT|red;green;blue\nZIP|REGEX|[0-9]{5}\n".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(version.resolve("semantics-1.jar"), jar.toByteArray());
        Files.writeString(version.resolveSibling("maven-metadata.xml"), "<metadata><versioning><release>1</release></versioning></metadata>");
        // Each key becomes a dq.dictionary. system property. The endpoint is the temporary
        // repository as a file URI, and root is a separate cache directory.
        Map.of("provider", "maven", "tenant", "t1", "s3.bucket", "bucket", "s3.endpoint", tmp.resolve("repo").toUri().toString(),
                "root", tmp.resolve("cache").toString()).forEach((k, v) -> System.setProperty("dq.dictionary." + k, v));
    }

    static List<Record> records(final String processor, final String json, final String... props) {
        final Map<String, String> config = new HashMap<>();
        // props holds alternating option names and values, so its length must be even; each name
        // gets the configuration. prefix.
        for (int i = 0; i < props.length; i += 2) {
            config.put("configuration." + props[i], props[i + 1]);
        }
        // Only the default output branch is read, and each of its items is cast to Record.
        return HOST.run("ProcessingFunctions/" + processor, config, HOST.records(new StringReader(json)))
                .get(Host.DEFAULT_BRANCH).stream().map(Record.class::cast).collect(Collectors.toList());
    }

    /** Runs a processor on one column "v" and gives the values of the output column. */
    static List<String> run(final String processor, final String json, final String column, final String... props) {
        // Grows the array by four slots for the field and scope pairs, which are appended after
        // the caller's options.
        final String[] all = Arrays.copyOf(props, props.length + 4);
        all[props.length] = "fieldsToProcess[0]";
        all[props.length + 1] = "v";
        all[props.length + 2] = "scope";
        all[props.length + 3] = "COLUMN";
        return records(processor, json, all).stream().map(r -> r.getString(column)).collect(Collectors.toList());
    }

    /** Runs a multi-column processor over "a" and "b". */
    static List<String> columns(final String processor, final String column, final String... props) {
        // Same as in run, but with six slots: fields a and b and the MULTI_COLUMNS scope.
        final String[] all = Arrays.copyOf(props, props.length + 6);
        System.arraycopy(new String[] { "fieldsToProcess[0]", "a", "fieldsToProcess[1]", "b", "scope", "MULTI_COLUMNS" }, 0,
                all, props.length, 6);
        // Three fixed rows: two numeric pairs and one row whose a holds the text x, which makes
        // every numeric aggregate empty.
        return records(processor, "[{\"a\":\"4\",\"b\":\"2\"},{\"a\":\"1.5\",\"b\":\"-3\"},{\"a\":\"x\",\"b\":\"1\"}]", all)
                .stream().map(r -> r.getString(column)).collect(Collectors.toList());
    }

    /**
     * Two numbers and one text; every function run on these rows here gives an empty cell for the
     * text.
     */
    static final String NUMBERS = "[{\"v\":\"100\"},{\"v\":\"0.5\"},{\"v\":\"abc\"}]";

    @Test
    void absolute() {
        // Absolute leaves text as it is, reads a JSON number and parses thousands separators, so
        // -1,234.5 becomes 1234.5.
        assertEquals(List.of("3.5", "abc", "7", "1234.5"),
                run("Absolute", "[{\"v\":\"-3.5\"},{\"v\":\"abc\"},{\"v\":7},{\"v\":\"-1,234.5\"}]", "v"));
    }

    @Test
    void cos() {
        // cos(0) is 1.0 and cos(pi) is -1.0; an empty cell gives an empty result.
        assertEquals(List.of("1.0", "-1.0", ""), run("Cos", "[{\"v\":\"0\"},{\"v\":\"3.141592653589793\"},{\"v\":\"\"}]", "v"));
    }

    @Test
    void sin() {
        // With createNewField the result goes to v_sin: sin(pi/2) gives 1.0, and text gives an
        // empty cell.
        assertEquals(List.of("0.0", "1.0", ""), run("Sin", "[{\"v\":\"0\"},{\"v\":\"1.5707963267948966\"},{\"v\":\"x\"}]", "v_sin",
                "createNewField", "true"));
    }

    @Test
    void logarithm() {
        // Base 10, so log(100) is 2.0; a negative number has no logarithm and gives an empty cell.
        assertEquals(List.of("2.0", "", ""), run("Logarithm", "[{\"v\":\"100\"},{\"v\":\"-1\"},{\"v\":\"abc\"}]", "v"));
    }

    @Test
    void naturalLogarithm() {
        // ln(1) is 0.0 and ln(e) is 1.0.
        assertEquals(List.of("0.0", "1.0", ""), run("NaturalLogarithm", "[{\"v\":\"1\"},{\"v\":\"2.718281828459045\"},{\"v\":\"a\"}]", "v"));
    }

    @Test
    void exponentialNumbers() {
        // e^0 is 1.0, and e^1 gives e itself.
        assertEquals(List.of("1.0", "2.718281828459045", ""), run("ExponentialNumbers", "[{\"v\":\"0\"},{\"v\":\"1\"},{\"v\":\"a\"}]", "v"));
    }

    @Test
    void squareRoot() {
        // sqrt(100) is 10.0; -4 has no real root and gives an empty cell.
        assertEquals(List.of("10.0", "", ""), run("SquareRoot", "[{\"v\":\"100\"},{\"v\":\"-4\"},{\"v\":\"a\"}]", "v"));
    }

    @Test
    void negateNumbers() {
        // Negation keeps the input's plain form, so 100 gives -100 without a decimal part.
        assertEquals(List.of("-100", "-0.5", ""), run("NegateNumbers", NUMBERS, "v"));
    }

    @Test
    void max() {
        // Max against the constant 10: 100 stays 100.0, and 0.5 is raised to 10.0.
        assertEquals(List.of("100.0", "10.0", ""), run("Max", NUMBERS, "v", "mode", "CONSTANT", "constantValue", "10"));
    }

    @Test
    void min() {
        // Min against field o of the same row: min(100, 2) is 2.0 and min(0.5, 9) is 0.5.
        assertEquals(List.of("2.0", "0.5", ""), run("Min", "[{\"v\":\"100\",\"o\":\"2\"},{\"v\":\"0.5\",\"o\":\"9\"},{\"v\":\"a\",\"o\":\"1\"}]",
                "v", "mode", "OTHER_FIELD", "selectedField", "o"));
    }

    @Test
    void pow() {
        // Squares: 100 gives 10000.0 and 0.5 gives 0.25.
        assertEquals(List.of("10000.0", "0.25", ""), run("Pow", NUMBERS, "v", "mode", "CONSTANT", "constantValue", "2"));
    }

    @Test
    void modulo() {
        // Remainders by 3: 100 mod 3 is 1 and 0.5 mod 3 is 0.5.
        assertEquals(List.of("1", "0.5", ""), run("Modulo", NUMBERS, "v", "mode", "CONSTANT", "constantValue", "3"));
        // a zero divisor is refused: no result
        assertEquals(List.of("", "", ""), run("Modulo", NUMBERS, "v", "mode", "CONSTANT", "constantValue", "0"));
    }

    @Test
    void numericOperations() {
        // Division by the constant 2: 100 gives 50 and 0.5 gives 0.25.
        assertEquals(List.of("50", "0.25", ""), run("NumericOperations", NUMBERS, "v", "operator", "DIVIDE", "mode", "CONSTANT",
                "operand", "2"));
    }

    @Test
    void sumColumns() {
        // Rows 4,2 and 1.5,-3 sum to 6 and -1.5; the text x makes the third result empty.
        assertEquals(Arrays.asList("6", "-1.5", ""), columns("SumColumns", "sum_columns"));
    }

    @Test
    void multiplyColumns() {
        // 4*2 is 8 and 1.5*-3 is -4.5.
        assertEquals(Arrays.asList("8", "-4.5", ""), columns("MultiplyColumns", "multiply_columns"));
    }

    @Test
    void maxColumns() {
        assertEquals(Arrays.asList("4", "1.5", ""), columns("MaxColumns", "max_of_columns"));
    }

    @Test
    void minColumns() {
        assertEquals(Arrays.asList("2", "-3", ""), columns("MinColumns", "min_of_columns"));
    }

    @Test
    void meanColumns() {
        // Mean of two values: (4+2)/2 is 3 and (1.5-3)/2 is -0.75.
        assertEquals(Arrays.asList("3", "-0.75", ""), columns("MeanColumns", "mean_of_columns"));
    }

    @Test
    void medianColumns() {
        // With only two values the median equals the mean, hence the same expected values.
        assertEquals(Arrays.asList("3", "-0.75", ""), columns("MedianColumns", "median_of_columns"));
    }

    @Test
    void concatColumns() {
        // Concatenation keeps the text x and wraps every row as prefix, a, separator, b, suffix.
        assertEquals(Arrays.asList("<4-2>", "<1.5--3>", "<x-1>"), columns("ConcatColumns", "concatenate_columns", "prefix", "<",
                "separator", "-", "suffix", ">"));
    }

    @Test
    void coalesce() {
        // Takes the first non-empty cell of a and b, in field order; two empty cells give an empty
        // result.
        assertEquals(List.of("b", "a", ""), records("Coalesce", "[{\"a\":\"\",\"b\":\"b\"},{\"a\":\"a\",\"b\":\"b\"},{\"a\":\"\",\"b\":\"\"}]",
                "fieldsToProcess[0]", "a", "fieldsToProcess[1]", "b", "scope", "MULTI_COLUMNS").stream()
                        .map(r -> r.getString("coalesce_columns")).collect(Collectors.toList()));
    }

    @Test
    void distanceConverter() {
        // A factor of about 1.609 with one decimal: 100 gives 160.9 and 0.5 gives 0.8, written to
        // the new field v_in_KILOMETER.
        assertEquals(List.of("160.9", "0.8", ""), run("DistanceConverter", NUMBERS, "v_in_KILOMETER", "createNewField", "true"));
    }

    @Test
    void durationConverter() {
        // With the default units, 100 gives 2400.0 and 0.5 gives 12.0, a factor of 24.
        assertEquals(List.of("2400.0", "12.0", ""), run("DurationConverter", NUMBERS, "v"));
    }

    @Test
    void temperaturesConverter() {
        // (100-32)*5/9 is 37.77..., which rounds to 37.8, and (0.5-32)*5/9 is -17.5.
        assertEquals(List.of("37.8", "-17.5", ""), run("TemperaturesConverter", NUMBERS, "v"));
    }

    @Test
    void countryConverter() {
        // Codes match without regard to case; the unknown code ZZ is kept.
        assertEquals(List.of("France", "Japan", "ZZ"), run("CountryConverter", "[{\"v\":\"fr\"},{\"v\":\"JP\"},{\"v\":\"ZZ\"}]", "v"));
        // Names in another language and in any case give numeric codes; an unknown name is kept.
        assertEquals(List.of("818", "392", "Atlantis"), run("CountryConverter",
                "[{\"v\":\"Égypte\"},{\"v\":\"japon\"},{\"v\":\"Atlantis\"}]", "v", "fromCountry", "COUNTRY_NAME",
                "toCountry", "COUNTRY_NUMBER"));
    }

    @Test
    void concat() {
        // An empty other field adds no separator, so the second row gives (a) and not (a ).
        assertEquals(List.of("(a b)", "(a)"), run("Concat", "[{\"v\":\"a\",\"w\":\"b\"},{\"v\":\"a\",\"w\":\"\"}]", "v",
                "prefix", "(", "suffix", ")", "separator", " ", "mode", "OTHER_FIELD", "selectedField", "w"));
    }

    @Test
    void clearMatching() {
        // A cell containing N/A is cleared, and a null cell stays null.
        assertEquals(Arrays.asList("", "keep", null), run("ClearMatching", "[{\"v\":\"N/A here\"},{\"v\":\"keep\"},{\"v\":null}]", "v",
                "operator", "CONTAINS", "value", "N/A"));
    }

    @Test
    void clearInvalid() {
        // 1x is no INTEGER and is cleared; an empty cell counts as valid.
        assertEquals(List.of("12", "", ""), run("ClearInvalid", "[{\"v\":\"12\"},{\"v\":\"1x\"},{\"v\":\"\"}]", "v",
                "metadata.fields[0].field", "v", "metadata.fields[0].dataType", "INTEGER"));
        // semantic type from the dictionary (the first of the listed types)
        assertEquals(List.of("Red", "", ""), run("ClearInvalid", "[{\"v\":\"Red\"},{\"v\":\"pink\"},{\"v\":\"\"}]", "v",
                "metadata.fields[0].field", "v", "metadata.fields[0].semanticType", "COLOUR,ZIP"));
    }

    @Test
    void maskDataByDomain() {
        // Keeps positions 1 to 2 of 123456, giving 12; a two-character value and an empty value
        // are unchanged.
        assertEquals(List.of("12", "ab", ""), run("MaskDataByDomain", "[{\"v\":\"123456\"},{\"v\":\"ab\"},{\"v\":\"\"}]", "v",
                "maskingFunction", "BETWEEN_INDEXES_KEEP", "fromIndex", "1", "endIndex", "2"));
        List<String> consistent = run("MaskDataByDomain", "[{\"v\":\"red\"},{\"v\":\"red\"},{\"v\":\"mauve\"}]", "v", "maskingFunction",
                "SEMANTIC_MASKING", "maskingMode", "CONSISTENT", "seed", "s1", "metadata.fields[0].field", "v",
                "metadata.fields[0].semanticType", "COLOUR");
        // values of a dictionary category become other values of it, the same each time in CONSISTENT mode
        assertEquals(consistent.get(0), consistent.get(1));
        // Every masked colour is still one of the dictionary's COLOUR values.
        assertTrue(consistent.stream().allMatch(List.of("red", "green", "blue")::contains));
    }

    @Test
    void dateCalendarConverter() {
        // Julian day numbers: 2000-01-01 is 2451545. The date pattern comes from the
        // patternFrequencies statistic, and text that does not parse is kept.
        assertEquals(List.of("2451545", "2460311", "not a date"), run("DateCalendarConverter",
                "[{\"v\":\"2000-01-01\"},{\"v\":\"2024-01-01\"},{\"v\":\"not a date\"}]", "v", "targetCalendar", "JULIAN_DAY",
                "metadata.fields[0].field", "v", "metadata.fields[0].dataType", "DATE", "metadata.fields[0].statistics",
                "[{\"key\":\"patternFrequencies\",\"value\":{\"yyyy-MM-dd\":3}}]"));
    }

    @Test
    void extractDateTokens() {
        List<Record> out = records("ExtractDateTokens", "[{\"v\":\"2024-03-15\"},{\"v\":\"bad\"}]", "fieldsToProcess[0]", "v",
                "scope", "COLUMN", "monthLabel", "true", "metadata.fields[0].field", "v", "metadata.fields[0].dataType", "DATE",
                "metadata.fields[0].statistics", "[{\"key\":\"patternFrequencies\",\"value\":{\"yyyy-MM-dd\":2}}]");
        // Year, month number, month label and day come from one date, each in its own column named
        // after v.
        assertEquals(List.of("2024", "3", "March", "15"), List.of(out.get(0).getString("v_YEAR"), out.get(0).getString("v_MONTH"),
                out.get(0).getString("v_MONTH_LABEL"), out.get(0).getString("v_DAY")));
        // An unparsable date gives empty token cells.
        assertEquals("", out.get(1).getString("v_YEAR"));
    }

    @Test
    void split() {
        // Limit 2 stops after the first separator, so the rest of the text stays together.
        List<Record> out = records("Split", "[{\"v\":\"a;b;c\"},{\"v\":\"x\"}]", "fieldsToProcess[0]", "v", "scope", "COLUMN",
                "separator", "SEMICOLON", "limit", "2");
        // A value without a separator fills the first column and leaves the second one empty.
        assertEquals(List.of("a", "b;c", "x", ""), List.of(out.get(0).getString("v_split_1"), out.get(0).getString("v_split_2"),
                out.get(1).getString("v_split_1"), out.get(1).getString("v_split_2")));
        // a custom separator of two characters splits at the whole string; a record the filter skips gets the new
        // columns in the same order
        out = records("Split", "[{\"v\":\"Smith, John\"},{\"v\":\"Doe\"}]", "fieldsToProcess[0]", "v", "scope", "COLUMN",
                "separator", "OTHER_STRING", "customSeparator", ", ", "filter", "v != 'Doe'");
        // The two-character separator ", " splits at the comma and drops the space.
        assertEquals(List.of("Smith", "John"), List.of(out.get(0).getString("v_split_1"), out.get(0).getString("v_split_2")));
        // The split record and the record the filter skipped list the same columns in the same
        // order.
        assertEquals(out.get(0).getSchema().getEntries().stream().map(e -> e.getName()).collect(Collectors.toList()),
                out.get(1).getSchema().getEntries().stream().map(e -> e.getName()).collect(Collectors.toList()));
    }

    @Test
    void computeLength() {
        // Length counts characters, not UTF-16 units, so an emoji followed by é gives 2.
        assertEquals(List.of("5", "2", "0"), run("ComputeLength", "[{\"v\":\"hello\"},{\"v\":\"\uD83D\uDE00é\"},{\"v\":\"\"}]", "v_length"));
    }

    @Test
    void contains() {
        // An empty cell does not contain apple, so it gives false.
        assertEquals(List.of("true", "false", "false"), run("Contains", "[{\"v\":\"apple pie\"},{\"v\":\"pear\"},{\"v\":\"\"}]",
                "v_contains_apple", "mode", "CONSTANT", "constantValue", "apple"));
    }

    @Test
    void replaceOnValue() {
        // Each run of digits becomes -#, so ab12cd3 gives ab-#cd-#.
        assertEquals(List.of("ab-#cd-#", "none"), run("ReplaceOnValue", "[{\"v\":\"ab12cd3\"},{\"v\":\"none\"}]", "v",
                "operatorMode", "REGEX", "value", "[0-9]+", "replaceWithValue", "-#"));
    }

    @Test
    void filterKeepsSomeRows() {
        // a filter needs no dictionary: run with none set
        final String provider = System.clearProperty("dq.dictionary.provider");
        try {
            // Only rows with v above 10 and k other than skip are negated: 100 becomes -100, 50 is
            // skipped because of k, 5 is not above 10, and abc is no number and stays as it is.
            assertEquals(List.of("-100", "50", "5", "abc"), run("NegateNumbers",
                    "[{\"v\":\"100\",\"k\":\"a\"},{\"v\":\"50\",\"k\":\"skip\"},{\"v\":\"5\",\"k\":\"a\"},{\"v\":\"abc\",\"k\":\"a\"}]",
                    "v", "filter", "v > 10 AND k != 'skip'"));
        } finally {
            // Restores the provider so that later tests still find the dictionary.
            System.setProperty("dq.dictionary.provider", provider);
        }
    }

    @Test
    void filterLanguage() {
        final String rows = "[{\"v\":\"9\",\"d\":\"2020-01-02\"},{\"v\":\"10.5\",\"d\":\"1999-12-31\"},{\"v\":\"\",\"d\":\"x\"},{\"v\":\"1\",\"d\":null}]";
        final String[] dates = { "metadata.fields[0].field", "d", "metadata.fields[0].dataType", "DATE", "metadata.fields[0].statistics",
                "[{\"key\":\"patternFrequencies\",\"value\":{\"yyyy-MM-dd\":3}}]" };
        // numbers compare as numbers (not as text: "9" > "10.5"); a text that is no number matches no comparison
        assertEquals(List.of("9", "-10.5", "", "1"), run("NegateNumbers", rows, "v", "filter", "v >= 10"));
        // 9*2 is 18 and 1*2 is 2, both below 20, so those rows are negated; 10.5*2 is 21 and
        // stays; the empty row is negated through isEmpty and stays empty.
        assertEquals(List.of("-9", "10.5", "", "-1"), run("NegateNumbers", rows, "v", "filter", "v * 2 < 20 OR isEmpty(v)"));
        // date fields also come as <field>_toLong, epoch milliseconds (null or unparsable: Long.MIN_VALUE)
        final String[] props = Arrays.copyOf(dates, dates.length + 2);
        props[dates.length] = "filter";
        props[dates.length + 1] = "d_toLong >= 946684800000 AND NOT startsWith(d, '2021')";
        // Only the 2020-01-02 row reaches the threshold. 1999-12-31 falls below it, and the
        // unparsable and null dates read as Long.MIN_VALUE, so only 9 is negated.
        assertEquals(List.of("-9", "10.5", "", "1"), run("NegateNumbers", rows, "v", props));
    }

    @Test
    void customDatePatternFormatsAndParses() {
        final ChangeDatePatternConfiguration config = new ChangeDatePatternConfiguration();
        config.setFormatMode(NewDatePatternConfiguration.FormatMode.OTHER);
        config.setCustomPattern("yyyy.MM.dd");
        // OTHER mode uses customPattern; the get call expects a pattern to be found.
        final DatePattern pattern = DateUtils.getPattern(config).get();
        assertEquals("2024.03.04", pattern.toString(LocalDateTime.of(2024, 3, 4, 0, 0)));
        // The same pattern parses the formatted text back into the date.
        assertEquals(LocalDate.of(2024, 3, 4), pattern.toDate("2024.03.04"));
    }

    @Test
    void listingShowsTheFunctionMetadata() {
        String listing = HOST.components();
        // split with -1 keeps trailing parts, so the number of parts minus one is the count of
        // listed function processors: 35.
        assertEquals(35, listing.split("processor::type = function", -1).length - 1);
        assertTrue(listing.contains("processor::function::defaultLanguageDisplayName = Mask data by domain"));
        // The listing carries each function's display name and its category.
        assertTrue(listing.contains("processor::function::defaultLanguageCategory = Data cleansing"));
    }
}
