/*
 * Runs the Standardize/Date processor through a Host on JSON rows, and checks the standardized
 * column, the reject branch and the component's actions. Each test builds its configuration with
 * config(), where born is the column standardized and the result lands in BORN_STANDARDIZED as a
 * DATETIME. The cases cover the order of the built-in patterns, epoch numbers, strict and smart
 * calendar checks, additional patterns, and the locale and schema actions.
 */
package org.talend.components.standardizedate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.runtime.host.Host;

class StandardizeDateTest {

    private final Host host = new Host();

    /**
     * The extra arguments are key/value pairs taken two at a time, so their count must be even; a
     * later key overrides a default.
     */
    private Map<String, String> config(final String... extra) {
        final Map<String, String> config = new HashMap<>();
        config.put("configuration.dateColumns[0].column", "born");
        config.put("configuration.dateColumns[0].pattern", "yyyy-MM-dd");
        for (int i = 0; i < extra.length; i += 2) {
            config.put(extra[i], extra[i + 1]);
        }
        return config;
    }

    private Map<String, List<Object>> run(final Map<String, String> config, final String json) {
        return host.run("Standardize/Date", config, host.records(new StringReader(json)));
    }

    private static ZonedDateTime standardized(final Object record) {
        return ((Record) record).getDateTime("BORN_STANDARDIZED");
    }

    @Test
    void standardizesDatesAndRejectsImpossibleOnes() {
        // Row 3 (30 February) is the only reject; the empty value of row 2 passes with a null
        // result.
        final Map<String, List<Object>> out = run(config(), "[{\"id\":1,\"born\":\"03/04/2024\"},{\"id\":2,\"born\":\"\"},"
                + "{\"id\":3,\"born\":\"2024-02-30\"},{\"id\":4,\"born\":\"2024-05-06T10:00:00+02:00\"},"
                + "{\"id\":5,\"born\":1700000000},{\"id\":6,\"born\":1700000000000}]");
        final List<Object> main = out.get(Host.DEFAULT_BRANCH);
        // Main keeps the input order minus row 3. "03/04/2024" matches dd/MM/yyyy, which is tried
        // before MM/dd/yyyy, giving 3 April.
        assertEquals(List.of(1, 2, 4, 5, 6), main.stream().map(r -> ((Record) r).getInt("id")).collect(Collectors.toList()));
        // day-first before month-first
        assertEquals("2024-04-03T00:00Z[UTC]", standardized(main.get(0)).toString());
        assertNull(standardized(main.get(1)));
        // 10:00 at +02:00 is 08:00 UTC. Next, 1700000000 read as seconds and 1700000000000 read as
        // milliseconds give the same instant.
        assertEquals("2024-05-06T08:00Z[UTC]", standardized(main.get(2)).toString());
        // an INT is epoch seconds, a LONG epoch milliseconds
        assertEquals(standardized(main.get(3)), standardized(main.get(4)));
        assertEquals(Schema.Type.DATETIME, ((Record) main.get(0)).getSchema().getEntry("BORN_STANDARDIZED").getType());

        final Record reject = (Record) out.get("reject").get(0);
        // The reject record carries the id as a string.
        assertEquals("3", reject.getString("id"));
        assertTrue(reject.getString("REJECT_REASON").startsWith("Column 'born': value '2024-02-30' is not a valid calendar date"),
                reject.getString("REJECT_REASON"));
    }

    @Test
    void unparseableRowsPassThroughWhenRejectIsOff() {
        final Map<String, List<Object>> out = run(config("configuration.sendUnparseableRowsToReject", "false"),
                "[{\"born\":\"not a date\"}]");
        // With rejects turned off no reject branch is produced, and the value passes through
        // unchanged.
        assertNull(out.get("reject"));
        assertEquals("not a date", ((Record) out.get(Host.DEFAULT_BRANCH).get(0)).getString("born"));
    }

    @Test
    void smartResolverAcceptsWhatStrictRejects() {
        final Map<String, List<Object>> out = run(config("configuration.resolverStyle", "SMART"), "[{\"born\":\"2024-02-30\"}]");
        // SMART moves 30 February 2024 to the last valid day of the month, 29 February, where the
        // default STRICT rejects it.
        assertEquals("2024-02-29T00:00Z[UTC]", standardized(out.get(Host.DEFAULT_BRANCH).get(0)).toString());
    }

    @Test
    void additionalPatternsAreTriedAndValidated() {
        // With the built-ins off, only the extra pattern yyyy|MM|dd applies: the first row parses
        // and the ISO-looking second row goes to reject.
        final Map<String, List<Object>> out = run(config("configuration.useBuiltInPatterns", "false",
                "configuration.additionalPatterns[0]", "yyyy|MM|dd"), "[{\"born\":\"2024|01|31\"},{\"born\":\"2024-01-31\"}]");
        assertEquals("2024-01-31T00:00Z[UTC]", standardized(out.get(Host.DEFAULT_BRANCH).get(0)).toString());
        assertEquals(1, out.get("reject").size());

        final ComponentException error = assertThrows(ComponentException.class,
                () -> run(config("configuration.additionalPatterns[0]", "yyyy-MM-dd bbb"), "[{\"born\":\"x\"}]"));
        assertEquals("Invalid additional date pattern 'yyyy-MM-dd bbb'", error.getMessage());
    }

    @Test
    void suggestionsAndFixedSchemas() {
        // The locale suggestions include id "en", labelled with the language name and the id.
        final SuggestionValues locales = (SuggestionValues) host.action("Standardize", "suggestions", "SUGGEST_PARSING_LOCALE", Map.of(),
                null);
        assertTrue(locales.getItems().stream().anyMatch(i -> i.getId().equals("en") && i.getLabel().equals("English (en)")));

        final Schema main = (Schema) host.action("Standardize", "schema_extended", "StandardizeDateFixColumn", config(), null);
        assertEquals(Schema.Type.DATETIME, main.getEntry("BORN_STANDARDIZED").getType());
        // The branch key asks for the reject branch's schema, which holds REJECT_REASON alone.
        final Schema reject = (Schema) host.action("Standardize", "schema_extended", "StandardizeDateFixColumn",
                config("branch", "reject"), null);
        assertEquals(List.of("REJECT_REASON"), reject.getEntries().stream().map(Schema.Entry::getName).collect(Collectors.toList()));
    }
}
