/*
 * Runs the Gemini client component and its UI actions inside a local Host against a stub
 * GeminiServer, started once for the class with a key and two model names. run feeds the three
 * JSON records of INPUT through the component with the key, base URL and model set, plus any extra
 * option pairs. action calls a named action with a given key and the server's base URL. The
 * assertions fix the expected bodies, counts, selectors and messages end to end.
 */
package org.talend.components.gemini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.gemini.common.GeminiConstants;
import org.talend.components.gemini.dataset.GeminiDataset;
import org.talend.components.http.configuration.Param;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.gemini.GeminiServer;

class GeminiTest {

    /**
     * Three records: a plain sentence, an empty content and one with escaped quotes and a newline,
     * so the content must reach the JSON body intact.
     */
    private static final String INPUT = "[{\"content\":\"the quick brown fox\"},{\"content\":\"\"},{\"content\":\"say \\\"hi\\\"\\nthere\"}]";

    private static GeminiServer server;

    private static String base;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        server = new GeminiServer("gk", "gemini-2.0-flash", "gemini-embedding-001");
        // start returns the base URL that every run and action points the datastore at.
        base = server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private List<Record> run(final String... extra) {
        // Copied into a HashMap because Map.of is immutable and the extra pairs are put into it.
        final Map<String, String> props = new HashMap<>(Map.of("configuration.dataset.datastore.apiKey", "gk",
                "configuration.dataset.datastore.base", base, "configuration.dataset.configuration.model", "gemini-2.0-flash"));
        // extra holds alternating option names and values; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < extra.length; i += 2) {
            props.put(extra[i], extra[i + 1]);
        }
        // getOrDefault turns a run with no output on the default branch into an empty list.
        return host.run("Gemini/Client", props, host.records(new StringReader(INPUT))).getOrDefault(Host.DEFAULT_BRANCH, List.of())
                .stream().map(Record.class::cast).collect(Collectors.toList());
    }

    private Object action(final String type, final String name, final String key) {
        return host.action("Gemini", type, name, Map.of("datastore.apiKey", key, "datastore.base", base), null);
    }

    @Test
    void eachRecordIsAnsweredFromItsContentAndThePrompt() {
        final List<Record> out = run("configuration.dataset.configuration.prompt", "Answer in \"upper\" case");
        // Three inputs but two expected bodies: the test expects no output record for the empty
        // content.
        assertEquals(List.of("FOX BROWN QUICK THE", "THERE \"HI\" SAY"),
                out.stream().map(r -> r.getString("body")).collect(Collectors.toList()));
    }

    @Test
    void customBodyAndSelectorReachTheCountEndpoint() {
        final List<Record> out = run("configuration.dataset.configuration.endpoint", GeminiConstants.ENDPOINT_COUNT_TOKENS,
                "configuration.dataset.configuration.useJSON", "true",
                "configuration.dataset.configuration.jsonValue", GeminiConstants.JSON_COUNT_TOKENS,
                "configuration.dataset.configuration.selector", GeminiConstants.SELECTOR_COUNT_TOKENS);
        // 4 and 3 match the word counts of the two non-empty contents.
        assertEquals(List.of(4, 3), out.stream().map(r -> r.getInt("body")).collect(Collectors.toList()));
    }

    @Test
    void updateOutputsPicksTheCandidateAndItsPairs() {
        final GeminiDataset.DatasetConfiguration updated = (GeminiDataset.DatasetConfiguration) host.action("Gemini", "update",
                "UPDATE_OUTPUTS", Map.of("configuration.outputKeyValuePairs", "true", "datastore.apiKey", "gk"), null);
        assertEquals(GeminiConstants.SELECTOR_TOOL, updated.getSelector());
        assertEquals(List.of(GeminiConstants.OUTPUT_CONTENT, GeminiConstants.OUTPUT_ROLE, GeminiConstants.OUTPUT_STOP_REASON,
                GeminiConstants.OUTPUT_TOOLS, GeminiConstants.OUTPUT_ARGUMENTS),
                updated.getKeyValuePairs().stream().map(Param::getValue).collect(Collectors.toList()));
        final GeminiDataset.DatasetConfiguration off = (GeminiDataset.DatasetConfiguration) host.action("Gemini", "update",
                "UPDATE_OUTPUTS", Map.of(), null);
        assertEquals(GeminiConstants.SELECTOR_GENERATE, off.getSelector());
    }

    @Test
    void healthCheckListsTheModelsWithTheKey() {
        assertEquals(HealthCheckStatus.Status.OK, ((HealthCheckStatus) action("healthcheck", "GEMINI_HEALTH_CHECK", "gk")).getStatus());
        // A key the server refuses yields status 400, and reason puts the API's message into the
        // comment.
        final HealthCheckStatus ko = (HealthCheckStatus) action("healthcheck", "GEMINI_HEALTH_CHECK", "wrong");
        assertEquals(HealthCheckStatus.Status.KO, ko.getStatus());
        assertEquals("Connection to Gemini failed with status 400: API key not valid. Please pass a valid API key.", ko.getComment());
    }

    @Test
    void modelSuggestionsAreTheModelNamesWithoutPrefix() {
        final SuggestionValues values = (SuggestionValues) action("suggestions", "SUGGEST_MODEL", "gk");
        assertEquals(List.of("gemini-2.0-flash", "gemini-embedding-001"),
                values.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()));
        // A refused key makes the suggestion action throw instead of returning an empty list.
        assertThrows(ComponentException.class, () -> action("suggestions", "SUGGEST_MODEL", "wrong"));
    }
}
