/*
 * Runs the Ollama client processor and its UI actions through a Host against a stub Ollama server
 * that offers two models. job() builds the configuration with a model, a prompt, an optional input
 * column and a fixed timeout. The tests check the result column added to each record, the errors
 * raised for an unknown model or unreachable host, and the suggestion, health-check, schema and
 * validation actions.
 */
package org.talend.components.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.asyncvalidation.ValidationResult;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.ollama.OllamaServer;

class OllamaClientTest {

    /**
     * The expected answers and model list in the tests come from this stub, including the order
     * the suggestion test checks.
     */
    private static final OllamaServer SERVER = new OllamaServer("llama3.2:latest", "mistral:7b");

    private static String url;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        url = SERVER.start();
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    /**
     * An empty inputColumn means the prompt is sent alone. The timeout is passed as text, like
     * every Host property.
     */
    private Map<String, String> job(final String model, final String prompt, final String inputColumn) {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.dataset.datastore.host", url);
        props.put("configuration.dataset.configuration.model", model);
        props.put("configuration.dataset.configuration.prompt", prompt);
        props.put("configuration.dataset.configuration.inputColumn", inputColumn);
        props.put("configuration.dataset.configuration.timeout", "5000");
        return props;
    }

    /**
     * Parses a JSON array into records, which become the processor's input.
     */
    private List<Record> records(final String json) {
        return host.records(new StringReader(json));
    }

    /**
     * The three records cover a normal question, an empty question and a record that already holds
     * outputResult. Their expected answers are what the stub returns for these prompts.
     */
    @Test
    void clientAnswersTheColumnOfEachRecord() {
        final List<Object> out = host.run("Ollama/Client", job("llama3.2:latest", "Answer in upper case.", "question"),
                records("[{\"id\":1,\"question\":\"what is ollama?\"},{\"id\":2,\"question\":\"\"},"
                        + "{\"id\":3,\"question\":\"hello world\",\"outputResult\":\"old\"}]"))
                .get("__default__");
        assertEquals(3, out.size());
        assertEquals("WHAT IS OLLAMA?", ((Record) out.get(0)).getString("outputResult"));
        // an empty column passes the record unchanged, with no answer
        final Record empty = (Record) out.get(1);
        assertEquals(2, empty.getSchema().getEntries().size());
        assertNull(empty.getSchema().getEntry("outputResult"));
        // an incoming outputResult is replaced, not doubled
        final Record replaced = (Record) out.get(2);
        assertEquals("HELLO WORLD", replaced.getString("outputResult"));
        assertEquals(3, replaced.getSchema().getEntries().size());
    }

    /**
     * With no input column only the prompt is used, so the output record loses the incoming
     * columns and keeps outputResult alone.
     */
    @Test
    void promptAloneGivesOnlyTheResultColumn() {
        final List<Object> out = host.run("Ollama/Client", job("mistral:7b", "Count the words: one two three", ""),
                records("[{\"id\":1,\"question\":\"ignored\"}]")).get("__default__");
        final Record record = (Record) out.get(0);
        assertEquals(1, record.getSchema().getEntries().size());
        assertEquals("3", record.getString("outputResult"));
    }

    /**
     * "llama3.2" without a tag is refused although "llama3.2:latest" exists, so names must match
     * exactly. The full message is compared. Port 1 on localhost is not expected to be listening,
     * and the message must name that host and port.
     */
    @Test
    void unknownModelOrHostStopsTheClient() {
        final IllegalArgumentException model = assertThrows(IllegalArgumentException.class,
                () -> host.run("Ollama/Client", job("llama3.2", "Hi", ""), List.of()));
        assertEquals("The model 'llama3.2' does not exist on the Ollama server.", model.getMessage());
        final Map<String, String> badHost = job("llama3.2:latest", "Hi", "");
        badHost.put("configuration.dataset.datastore.host", "http://127.0.0.1:1/");
        final IllegalArgumentException down = assertThrows(IllegalArgumentException.class,
                () -> host.run("Ollama/Client", badHost, List.of()));
        assertTrue(down.getMessage().contains("127.0.0.1:1"), down.getMessage());
    }

    /**
     * An unreachable host gives empty suggestions and a KO status rather than an exception.
     */
    @Test
    void modelSuggestionsAndHealthCheck() {
        final SuggestionValues models = (SuggestionValues) host.action("Ollama", "suggestions", "SUGGEST_MODEL",
                Map.of("datastore.host", url), null);
        assertEquals(List.of("llama3.2:latest", "mistral:7b"),
                models.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()));
        assertEquals(HealthCheckStatus.Status.OK, ((HealthCheckStatus) host.action("Ollama", "healthcheck",
                "OLLAMA_HEALTH_CHECK", Map.of("datastore.host", url), null)).getStatus());

        final Map<String, String> down = Map.of("datastore.host", "http://127.0.0.1:1/");
        assertTrue(((SuggestionValues) host.action("Ollama", "suggestions", "SUGGEST_MODEL", down, null)).getItems().isEmpty());
        assertEquals(HealthCheckStatus.Status.KO,
                ((HealthCheckStatus) host.action("Ollama", "healthcheck", "OLLAMA_HEALTH_CHECK", down, null)).getStatus());
    }

    /**
     * For FLOW the incoming outputResult is not doubled and ends after the input columns, while
     * REJECT gives outputResult alone.
     */
    @Test
    void discoveredSchemaDependsOnTheBranch() {
        final Map<String, String> props = job("llama3.2:latest", "p", "question");
        final List<Record> input = records("[{\"outputResult\":\"x\",\"question\":\"q\"}]");
        props.put("branch", "FLOW");
        final Schema flow = (Schema) host.action("Ollama", "schema_extended", "OllamaFixColumn", props, input);
        assertEquals(List.of("question", "outputResult"), names(flow));
        props.put("branch", "REJECT");
        final Schema other = (Schema) host.action("Ollama", "schema_extended", "OllamaFixColumn", props, input);
        assertEquals(List.of("outputResult"), names(other));
    }

    @Test
    void timeoutMustBeAPositiveNumber() {
        // Each row pairs a timeout with its expected status: 1 is OK, while 0, a negative number
        // and non-numeric text are KO. c[0] is the failure message, so a failing row names its
        // input.
        for (final String[] c : new String[][] { { "1", "OK" }, { "0", "KO" }, { "-5", "KO" }, { "ten", "KO" } }) {
            final ValidationResult result = (ValidationResult) host.action("Ollama", "validation", "TIMEOUT_VALIDATION",
                    Map.of("timeout", c[0]), null);
            assertEquals(ValidationResult.Status.valueOf(c[1]), result.getStatus(), c[0]);
        }
    }

    private static List<String> names(final Schema schema) {
        return schema.getEntries().stream().map(Schema.Entry::getName).collect(Collectors.toList());
    }
}
