/*
 * Runs the Bedrock client processor end to end against a local BedrockServer stub, with the
 * runtime endpoint redirected through a system property. Each run builds the component
 * configuration from fixed defaults plus per-test overrides and feeds three JSON input records
 * through it. The tests check selecting part of the answer, key/value extraction with placeholders
 * and getting the whole answer. They also cover the model and region suggestion actions and schema
 * discovery.
 */
package org.talend.components.bedrock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.exception.DiscoverSchemaException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.runtime.host.Host;

import servers.bedrock.BedrockServer;

class BedrockTest {

    /**
     * Must be one of the models the stub registers; every run invokes it.
     */
    private static final String MODEL = "anthropic.claude-3-haiku-20240307-v1:0";

    /**
     * The body template fills the system prompt and the user message from each record's task and
     * text through {.input...} placeholders.
     */
    private static final String BODY = "{\"anthropic_version\":\"bedrock-2023-05-31\",\"max_tokens\":100,"
            + "\"system\":\"{.input.task}\",\"messages\":[{\"role\":\"user\",\"content\":\"{.input.text}\"}]}";

    private static BedrockServer server;

    private static String base;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        // Registers two models, so the model suggestion action has more than one id to list.
        server = new BedrockServer().model("amazon.titan-text-lite-v1", "Titan Text G1 - Lite").model(MODEL, "claude 3 Haiku");
        // The returned base URL serves both the endpoint property and the suggestion action's
        // regionEndpoint.
        base = server.start();
        // the runtime client is reached through the SDK's own endpoint setting
        System.setProperty("aws.endpointUrlBedrockRuntime", base);
    }

    @AfterAll
    static void stop() {
        // Cleared so the redirect does not leak into other tests in the same JVM.
        System.clearProperty("aws.endpointUrlBedrockRuntime");
        server.stop();
    }

    private List<Record> run(final String... extra) {
        // Copied into a HashMap because Map.of is immutable and the overrides are put into it.
        final Map<String, String> props = new HashMap<>(Map.of("configuration.dataset.modelId", MODEL,
                "configuration.dataset.datastore.credentialProvider", "STATIC_CREDENTIALS",
                "configuration.dataset.datastore.staticCredentialConfiguration.accessKey", "test",
                "configuration.dataset.datastore.staticCredentialConfiguration.secretKey", "test",
                "configuration.dataset.datastore.region", "us-east-1", "configuration.requestBody", BODY));
        // extra holds property names and values in turn, so it must have an even length or extra[i
        // + 1] throws.
        for (int i = 0; i < extra.length; i += 2) {
            props.put(extra[i], extra[i + 1]);
        }
        // The first text holds escaped quotes and the third is empty; these drive the escaping and
        // empty-answer cases.
        final String input = "[{\"id\":1,\"task\":\"upper case\",\"text\":\"say \\\"hi\\\"\"},"
                + "{\"id\":2,\"task\":\"answer in json\",\"text\":\"one two three\"},{\"id\":3,\"task\":\"upper case\",\"text\":\"\"}]";
        // Only the records on the default branch are collected.
        return host.run("Bedrock/Client", props, host.records(new StringReader(input))).get(Host.DEFAULT_BRANCH).stream()
                .map(Record.class::cast).collect(Collectors.toList());
    }

    @Test
    void eachRecordIsOneInvokeModelCall() {
        // text answer -> CONTENT_BLOCK (the quotes went escaped into the JSON body), JSON object answer -> record,
        // empty answer -> null
        final List<Record> out = run("configuration.selector", "/content/0/text");
        assertEquals(3, out.size());
        assertEquals("SAY \"HI\"", out.get(0).getString("CONTENT_BLOCK"));
        assertEquals("one two three", out.get(1).getString("text"));
        assertEquals(3.0, out.get(1).getDouble("words"));
        assertNull(out.get(2));
    }

    @Test
    void keyValuePairsReadTheInputAndTheSelectedAnswer() {
        // With selector /usage, {.response.output_tokens} resolves inside that part of the answer.
        // The second record's three words give 3.0.
        final List<Record> out = run("configuration.selector", "/usage", "configuration.outputKeyValuePairs", "true",
                "configuration.keyValuePairs[0].key", "id", "configuration.keyValuePairs[0].value", "{.input.id}",
                "configuration.keyValuePairs[1].key", "tokens",
                "configuration.keyValuePairs[1].value", "{.input.text}: {.response.output_tokens}",
                "configuration.keyValuePairs[2].key", "none", "configuration.keyValuePairs[2].value", "{.response.nothing}");
        assertEquals("1", out.get(0).getString("id"));
        assertEquals("one two three: 3.0", out.get(1).getString("tokens"));
        // A value made of one placeholder that finds nothing gives null, not an empty string.
        assertNull(out.get(2).getString("none"));
    }

    @Test
    void noSelectorGivesTheWholeAnswer() {
        // Without a selector, the answer's top-level fields such as stop_reason and content come
        // out as one record.
        final Record whole = run().get(0);
        assertEquals("end_turn", whole.getString("stop_reason"));
        assertEquals("SAY \"HI\"", whole.getArray(Record.class, "content").iterator().next().getString("text"));
    }

    @Test
    void actions() {
        // Listing models reaches the stub through the datastore's regionEndpoint, set to the
        // stub's base URL.
        final SuggestionValues models = (SuggestionValues) host.action("Bedrock", "suggestions", "ACTION_SUGGESTION_MODELS",
                Map.of("datastore.credentialProvider", "STATIC_CREDENTIALS",
                        "datastore.staticCredentialConfiguration.accessKey", "test",
                        "datastore.staticCredentialConfiguration.secretKey", "test", "datastore.region", "us-east-1",
                        "datastore.useRegionEndpoint", "true", "datastore.regionEndpoint", base), null);
        assertEquals(List.of(MODEL, "amazon.titan-text-lite-v1"),
                models.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()));

        final SuggestionValues regions = (SuggestionValues) host.action("Bedrock", "suggestions", "ACTION_SUGGESTION_REGION",
                Map.of(), null);
        // Only the first entry is checked; the rest depends on the region list the SDK knows.
        assertEquals("DEFAULT", regions.getItems().iterator().next().getId());

        // Schema discovery for Client fails, and the exception names EXECUTE_MOCK_JOB as the way
        // to handle it.
        final DiscoverSchemaException e = assertThrows(DiscoverSchemaException.class,
                () -> host.action("Bedrock", "schema_extended", "Client", Map.of("configuration.requestBody", BODY), null));
        assertEquals(DiscoverSchemaException.HandleErrorWith.EXECUTE_MOCK_JOB, e.getPossibleHandleErrorWith());
    }
}
