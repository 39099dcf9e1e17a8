/*
 * Runs the Claude client and its actions against a local mock server started once for the class,
 * built with the key "ck" and two model names. run sends the three input records through the
 * component with a base configuration plus overrides, and action calls a named action with a
 * chosen key. The tests cover the answers, a custom body and selector, the output update, the
 * health check and the model suggestions.
 */
package org.talend.components.claude;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.claude.common.ClaudeConstants;
import org.talend.components.claude.dataset.ClaudeDataset;
import org.talend.components.http.configuration.Param;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.claude.ClaudeServer;

class ClaudeTest {

    /**
     * Three contents: a sentence, an empty string, and one with quotes and a line break escaped in
     * this JSON.
     */
    private static final String INPUT = "[{\"content\":\"the quick brown fox\"},{\"content\":\"\"},{\"content\":\"say \\\"hi\\\"\\nthere\"}]";

    private static ClaudeServer server;

    private static String base;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        server = new ClaudeServer("ck", "claude-sonnet-4-5", "claude-haiku-4-5");
        base = server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private List<Record> run(final String... extra) {
        // Map.of is immutable, so the map is copied before the overrides change it; an override of
        // a base key replaces that key.
        final Map<String, String> props = new HashMap<>(Map.of("configuration.dataset.datastore.apiKey", "ck",
                "configuration.dataset.datastore.base", base, "configuration.dataset.configuration.model", "claude-sonnet-4-5"));
        // Overrides come as key, value, key, value; an odd count fails with an index error.
        for (int i = 0; i < extra.length; i += 2) {
            props.put(extra[i], extra[i + 1]);
        }
        // Records of the default branch; no output there gives an empty list.
        return host.run("ClaudeAI/Client", props, host.records(new StringReader(INPUT))).getOrDefault(Host.DEFAULT_BRANCH, List.of())
                .stream().map(Record.class::cast).collect(Collectors.toList());
    }

    private Object action(final String type, final String name, final String key) {
        return host.action("ClaudeAI", type, name, Map.of("datastore.apiKey", key, "datastore.base", base), null);
    }

    @Test
    void eachRecordIsAnsweredFromItsContentAndThePrompt() {
        // the prompt's quotes and the content's quotes and line break are escaped into the JSON body; the empty
        // content is refused by the API and gives no record
        final List<Record> out = run("configuration.dataset.configuration.prompt", "Answer in \"upper\" case");
        // The expected answers hold the content's words in reverse order and in upper case.
        assertEquals(List.of("FOX BROWN QUICK THE", "THERE \"HI\" SAY"),
                out.stream().map(r -> r.getString("body")).collect(Collectors.toList()));
    }

    @Test
    void customBodyAndSelectorReachTheCountEndpoint() {
        final List<Record> out = run("configuration.dataset.configuration.endpoint", ClaudeConstants.ENDPOINT_COUNT_TOKENS,
                "configuration.dataset.configuration.useJSON", "true",
                "configuration.dataset.configuration.jsonValue", ClaudeConstants.JSON_COUNT_TOKENS,
                "configuration.dataset.configuration.selector", ClaudeConstants.SELECTOR_COUNT_TOKENS,
                "configuration.dataset.configuration.prompt", "be brief");
        // One count per non-empty content, read from the answer through the selector.
        assertEquals(List.of(6, 5), out.stream().map(r -> r.getInt("body")).collect(Collectors.toList()));
    }

    @Test
    void updatedOutputsReadTheAnswer() {
        final ClaudeDataset.DatasetConfiguration updated = (ClaudeDataset.DatasetConfiguration) host.action("ClaudeAI", "update",
                "UPDATE_OUTPUTS", Map.of("configuration.outputKeyValuePairs", "true", "datastore.apiKey", "ck"), null);
        // The update fills five pairs in this order.
        assertEquals(List.of("content", "role", "stop_reason", "tools", "arguments"),
                updated.getKeyValuePairs().stream().map(Param::getKey).collect(Collectors.toList()));
        // The selector comes from the update, and the token limit in the messages body drops from
        // 1024 to 2, so the asserts below expect a two-word answer stopped with max_tokens.
        final List<String> props = new ArrayList<>(List.of("configuration.dataset.configuration.outputKeyValuePairs", "true",
                "configuration.dataset.configuration.selector", updated.getSelector(),
                "configuration.dataset.configuration.jsonValue", ClaudeConstants.JSON_MESSAGES.replace("1024", "2"),
                "configuration.dataset.configuration.useJSON", "true"));
        // Only the first three pairs, content, role and stop_reason, are passed on.
        for (int i = 0; i < 3; i++) {
            props.addAll(List.of("configuration.dataset.configuration.keyValuePairs[" + i + "].key", updated.getKeyValuePairs().get(i).getKey(),
                    "configuration.dataset.configuration.keyValuePairs[" + i + "].value", updated.getKeyValuePairs().get(i).getValue()));
        }
        final Record first = run(props.toArray(new String[0])).get(0);
        assertEquals("fox brown", first.getString("content"));
        assertEquals("assistant", first.getString("role"));
        assertEquals("max_tokens", first.getString("stop_reason"));
        // pairs already there are kept; without key/value output nothing changes
        final ClaudeDataset.DatasetConfiguration kept = (ClaudeDataset.DatasetConfiguration) host.action("ClaudeAI", "update",
                "UPDATE_OUTPUTS", Map.of("configuration.outputKeyValuePairs", "true", "configuration.keyValuePairs[0].key", "k",
                        "configuration.keyValuePairs[0].value", "{.response.id}"), null);
        assertEquals(List.of("k"), kept.getKeyValuePairs().stream().map(Param::getKey).collect(Collectors.toList()));
        // The selector was not cleared, so it keeps the value SELECTOR_MESSAGES.
        assertEquals(ClaudeConstants.SELECTOR_MESSAGES, kept.getSelector());
        // With no options the key/value flag is off, and the pairs come back as an empty list, not
        // null.
        assertTrue(((ClaudeDataset.DatasetConfiguration) host.action("ClaudeAI", "update", "UPDATE_OUTPUTS", Map.of(), null))
                .getKeyValuePairs().isEmpty());
    }

    @Test
    void healthCheckListsTheModelsWithTheKey() {
        assertEquals(HealthCheckStatus.Status.OK, ((HealthCheckStatus) action("healthcheck", "CLAUDE_HEALTH_CHECK", "ck")).getStatus());
        final HealthCheckStatus ko = (HealthCheckStatus) action("healthcheck", "CLAUDE_HEALTH_CHECK", "wrong");
        assertEquals(HealthCheckStatus.Status.KO, ko.getStatus());
        // The comment combines the 401 status with the message read from the error body.
        assertEquals("Connection to Claude failed with status 401: invalid x-api-key", ko.getComment());
    }

    @Test
    void modelSuggestionsComeFromTheModelList() {
        final SuggestionValues values = (SuggestionValues) action("suggestions", "SUGGEST_MODEL", "ck");
        assertEquals(List.of("claude-sonnet-4-5", "claude-haiku-4-5"),
                values.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()));
        // A wrong key makes the suggestion action throw, with the base and the error message in
        // its text.
        assertEquals("Can't fetch the models from " + base + ": invalid x-api-key",
                assertThrows(ComponentException.class, () -> action("suggestions", "SUGGEST_MODEL", "wrong")).getMessage());
    }
}
