/*
 * Runs the DataStewardship components end to end through an in-process Host against a fake
 * stewardship server that is started once for the whole class and shared by every test. Each test
 * first calls campaign(), which declares a campaign on the server and returns job properties
 * pointing at it. It then calls run(), which feeds JSON records into a named component and returns
 * the outputs by branch, and finally checks what the server holds through server.tasks(). Tasks
 * from earlier runs in a test stay on the server, so later assertions count them too. action() and
 * ids() cover the UI actions the same way.
 */
package org.talend.components.datastewardship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Values;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.stewardship.StewardshipServer;

class DataStewardshipTest {

    /**
     * The same value is given to the server and sent as the personal access token, so every
     * request authenticates.
     */
    private static final String TOKEN = "tds-token";

    /**
     * Started in start() before any test and stopped in stop() after all; every test sees tasks
     * left by the others under the campaign names they reuse.
     */
    private static StewardshipServer server;

    /**
     * The address returned by server.start(); it is copied into each datastore property.
     */
    private static String url;

    /**
     * JUnit makes a new test instance per test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        server = new StewardshipServer(TOKEN);
        url = server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A campaign with fields name and age and two states, and the job properties on it (plus extra pairs). */
    private static Map<String, String> campaign(final String name, final String type, final String... extra) {
        // Every campaign gets the same two fields and two states. The names after each state label
        // show up as the assignee suggestions checked in actions(). The "keep" choice shows up as
        // the arbitration choice.
        server.campaign(name, "Campaign " + name, type).field("name", "text").field("age", "integer")
                .state("to_validate", "To validate", "ann", "bob").state("done", "Done", "ann").choice("keep", "Keep");
        // Copied into a HashMap because Map.of is immutable, and the extra pairs, and later
        // read.put, must write into it. A key in extra replaces the default, as
        // campaignThatDoesNotExist does with the campaign name.
        final Map<String, String> props = new HashMap<>(Map.of("configuration.dataset.datastore.url", url,
                "configuration.dataset.datastore.personalAccessToken", TOKEN, "configuration.dataset.campaignName", name));
        // extra is read as key/value pairs. An odd count makes extra[i + 1] run past the end and
        // throw.
        for (int i = 0; i < extra.length; i += 2) {
            props.put(extra[i], extra[i + 1]);
        }
        return props;
    }

    private Map<String, List<Object>> run(final String name, final Map<String, String> props, final String json) {
        // The component is addressed as family/name, and the JSON array becomes its input records.
        return host.run("DataStewardship/" + name, props, host.records(new StringReader(json)));
    }

    private static List<Object> field(final List<?> values, final String name) {
        // Input-mapper rows are Records and are read as typed values. Server tasks are JsonObjects
        // whose data sits under "record", and toString gives JSON text, so string values keep
        // their quotes, as in "\"kept\"" further down.
        return values.stream().map(v -> v instanceof Record ? ((Record) v).get(Object.class, name)
                : ((JsonObject) v).getJsonObject("record").get(name).toString()).collect(Collectors.toList());
    }

    @Test
    void insertThenReadAndConsume() {
        // Three tasks go to the "To validate" state. Only Alice carries an external id column, and
        // the tags text "vip, new" is split and trimmed into two tags.
        run("DSOutput", campaign("res", "RESOLUTION", "configuration.taskState", "To validate", "configuration.taskAssignee", "ann",
                "configuration.taskTags", "vip, new", "configuration.taskPriority", "3"),
                "[{\"name\":\"Alice\",\"age\":31,\"TDS_EXTERNAL_ID\":\"c1\"},{\"name\":\"Bob\",\"age\":42},{\"name\":\"Carol\",\"age\":\"x\"}]");
        // Dan lands in the "Done" state, so the input filter below leaves him out, while he still
        // counts as a task.
        run("DSOutput", campaign("res", "RESOLUTION", "configuration.taskState", "Done"), "[{\"name\":\"Dan\",\"age\":5}]");
        // Alice was inserted first, so she is task 0.
        final JsonObject alice = server.tasks("res").get(0);
        assertEquals("to_validate", alice.getString("currentState"));
        assertEquals("c1", alice.getString("externalID"));
        assertEquals("[\"vip\",\"new\"]", alice.get("tags").toString());
        // The stored record holds only the campaign fields; TDS_EXTERNAL_ID went to externalID
        // instead.
        assertEquals("{\"name\":\"Alice\",\"age\":31}", alice.get("record").toString());
        // no comment was configured: the task carries no general comment
        assertNull(alice.get("initialComments"));

        // These filters match Alice, Bob and Carol by state, assignee, priority and the "new" tag;
        // the query then drops Bob. consumeTasks marks each task that is read.
        final Map<String, String> input = campaign("res", "RESOLUTION", "configuration.taskState", "To validate",
                "configuration.taskAssignee", "ann", "configuration.taskPriority", "3", "configuration.taskTags", "new",
                "configuration.searchQuery", "record.name != 'Bob'", "configuration.batchSize", "1", "configuration.consumeTasks", "true",
                "configuration.laxSchema", "false");
        // Rows come out on the "__default__" branch.
        final List<Object> rows = run("DSInputMapper", input, "[]").get("__default__");
        assertEquals(List.of("Alice", "Carol"), field(rows, "name"));
        // strict schema: integer fields are typed, a value that is no number is left out
        assertEquals(Arrays.asList(31, null), field(rows, "age"));
        // Tags are joined with a comma and no space, unlike the input "vip, new".
        assertEquals(List.of("vip,new", "vip,new"), field(rows, "TDS_TAGS"));
        // The order is Alice, Bob, Carol, Dan: only the two tasks that were read are consumed.
        assertEquals(List.of(true, false, true, false), server.tasks("res").stream().map(t -> t.getBoolean("consumed")).collect(Collectors.toList()));
    }

    @Test
    void mergingAndGroupingBuildOneTaskPerGroup() {
        // Group g1 has one golden record and two sources, g2 has two golden records, and g3 has
        // only a source.
        run("DSOutput", campaign("merge", "MERGING", "configuration.taskState", "To validate"),
                "[{\"TDS_GID\":\"g1\",\"TDS_MASTER\":true,\"name\":\"Ann\",\"age\":30,\"TDS_SCORE\":0.9},"
                        + "{\"TDS_GID\":\"g1\",\"TDS_MASTER\":false,\"TDS_SOURCE\":\"crm\",\"name\":\"Anne\",\"age\":30},"
                        + "{\"TDS_GID\":\"g1\",\"TDS_MASTER\":false,\"TDS_SOURCE\":\"erp\",\"name\":\"Ann\",\"age\":31},"
                        + "{\"TDS_GID\":\"g2\",\"TDS_MASTER\":true,\"name\":\"Bob\"},{\"TDS_GID\":\"g2\",\"TDS_MASTER\":true,\"name\":\"Rob\"},"
                        + "{\"TDS_GID\":\"g3\",\"TDS_MASTER\":false,\"TDS_SOURCE\":\"crm\",\"name\":\"Cy\"}]");
        // The two tasks are g1 and g3, so a group with no golden record still makes a task.
        final List<JsonObject> merged = server.tasks("merge");
        // g2 has two golden records: the group is rejected
        assertEquals(2, merged.size());
        // The golden record keeps only the campaign fields; TDS_SCORE and the group columns are
        // not in it.
        assertEquals("{\"name\":\"Ann\",\"age\":30}", merged.get(0).get("record").toString());
        assertEquals(List.of("\"crm\"", "\"erp\""), merged.get(0).getJsonArray("sourceRecords").stream()
                .map(s -> s.asJsonObject().get("source").toString()).collect(Collectors.toList()));
        // goldenOnly false returns each task's golden record followed by its sources. g1 gives
        // Ann, Anne, Ann and g3 gives only its source Cy. With laxSchema the values come back as
        // strings, not booleans.
        final Map<String, String> read = campaign("merge", "MERGING", "configuration.goldenOnly", "false", "configuration.laxSchema", "true");
        final List<Object> rows = run("DSInputMapper", read, "[]").get("__default__");
        assertEquals(List.of("Ann", "Anne", "Ann", "Cy"), field(rows, "name"));
        assertEquals(List.of("true", "false", "false", "false"), field(rows, "TDS_MASTER"));
        // read is the mutable map built by campaign(), so one key can be switched for a second
        // run. g3 has no golden record and yields nothing.
        read.put("configuration.goldenOnly", "true");
        assertEquals(List.of("Ann"), field(run("DSInputMapper", read, "[]").get("__default__"), "name"));

        // Group "a" has two records and "b" has one, giving one task each in order.
        run("DSOutput", campaign("group", "GROUPING", "configuration.taskState", "Done"),
                "[{\"TDS_GID\":\"a\",\"name\":\"X\"},{\"TDS_GID\":\"a\",\"name\":\"Y\"},{\"TDS_GID\":\"b\",\"name\":\"Z\"}]");
        assertEquals(List.of(2, 1), server.tasks("group").stream().map(t -> t.getJsonArray("sourceRecords").size()).collect(Collectors.toList()));
        // merging needs its group column
        assertThrows(IllegalArgumentException.class,
                () -> run("DSOutput", campaign("merge", "MERGING", "configuration.taskState", "Done"), "[{\"name\":\"no group\"}]"));
    }

    @Test
    void deleteInChunks() {
        // "gone" is inserted first, so it is task 0, whose id is used below.
        run("DSOutput", campaign("del", "RESOLUTION", "configuration.taskState", "Done"), "[{\"name\":\"gone\"},{\"name\":\"kept\"}]");
        // 200 ids of no task fill the first chunk: the task's id is in the second one
        final String ids = IntStream.range(0, 200).mapToObj(i -> "{\"id\":\"none" + i + "\"},").collect(Collectors.joining("", "[", ""))
                + "{\"id\":\"" + server.tasks("del").get(0).getString("id") + "\"}]";
        // The DELETE action reads task ids from the "id" column of 201 records; only the last one
        // names a real task.
        run("DSOutput", campaign("del", "RESOLUTION", "configuration.outputAction", "DELETE", "configuration.taskIdColumn", "id"), ids);
        assertEquals(List.of("\"kept\""), field(server.tasks("del"), "name"));
    }

    @Test
    void actions() {
        // Called only to declare the campaign on the server; the returned properties are not
        // needed.
        campaign("ui", "ARBITRATION");
        // Actions take their configuration objects directly, so keys have no "configuration."
        // prefix. store serves the datastore-level actions and set serves the dataset-level ones.
        final Map<String, String> store = Map.of("datastore.url", url, "datastore.personalAccessToken", TOKEN);
        final Map<String, String> set = Map.of("dataset.datastore.url", url, "dataset.datastore.personalAccessToken", TOKEN,
                "dataset.campaignName", "ui", "taskState", "To validate");
        assertEquals(HealthCheckStatus.Status.OK, ((HealthCheckStatus) action("healthcheck", "ACTION_BASIC_HEALTH_CHECK", store)).getStatus());
        assertTrue(ids(action("suggestions", "LIST_CAMPAIGNS", store)).contains("ui"));
        assertTrue(action("user", "LIST_CAMPAIGNS_FULL", store).toString().contains("\"type\":\"ARBITRATION\""));
        // Input lists start with an "any" entry and end with Custom. Priorities are listed by
        // stored value (0 to 4), the same values the migration writes.
        assertEquals(List.of("ANY_PRIORITY", "0", "1", "2", "3", "4", "Custom"), ids(action("dynamic_values", "PRIORITY_LIST_INPUT", store)));
        assertEquals("NO_PRIORITY", ids(action("dynamic_values", "PRIORITY_LIST_OUTPUT", store)).get(0));
        // With only a datastore, no incoming paths are offered.
        assertEquals(List.of(), ids(action("dynamic_values", "INCOMING_PATHS_DYNAMIC", store)));
        assertEquals(List.of("ANY_CHOICE", "NO_CHOICE", "keep"), ids(action("suggestions", "ARBITRATION_CHOICE_LIST_INPUT", set)));
        assertEquals(List.of("NO_CHOICE", "keep"), ids(action("suggestions", "ARBITRATION_CHOICE_LIST_OUTPUT", set)));
        // Input lists put "Any State" first, output lists leave it out, and both end with Custom;
        // the assignee and choice lists below follow the same pattern.
        assertEquals(List.of("Any State", "To validate", "Done", "Custom"), ids(action("suggestions", "TASK_STATES_LIST_INPUT", set)));
        assertEquals(List.of("To validate", "Done", "Custom"), ids(action("suggestions", "TASK_STATES_LIST_OUTPUT", set)));
        assertEquals(List.of("Any Assignee", "No Assignee", "ann", "bob", "Custom"), ids(action("suggestions", "TASK_ASSIGNEE_LIST_INPUT", set)));
        assertEquals(List.of("No Assignee", "ann", "bob", "Custom"), ids(action("suggestions", "TASK_ASSIGNEE_LIST_OUTPUT", set)));
        assertEquals(List.of("name", "age"), ids(action("suggestions", "CAMPAIGN_FIELDS_LIST", set)));
        // Entry 1 is "age", declared "integer", so it is typed INT. For an ARBITRATION campaign
        // the last entry is TDS_ARBITRATION.
        final Schema schema = (Schema) action("schema", "ACTION_DISCOVER_SCHEMA", set);
        assertEquals(Schema.Type.INT, schema.getEntries().get(1).getType());
        assertEquals("TDS_ARBITRATION", schema.getEntries().get(schema.getEntries().size() - 1).getName());
    }

    @Test
    void campaignThatDoesNotExist() {
        // The campaign "known" exists on the server, but the extra pair overrides the name to
        // "unknown".
        final Map<String, String> props = campaign("known", "RESOLUTION", "configuration.dataset.campaignName", "unknown",
                "configuration.taskState", "Done");
        // Both components and the dataset-level actions below report the missing campaign as a
        // ComponentException.
        assertThrows(ComponentException.class, () -> run("DSInputMapper", props, "[]"));
        assertThrows(ComponentException.class, () -> run("DSOutput", props, "[{\"name\":\"x\"}]"));
        final Map<String, String> set = Map.of("dataset.datastore.url", url, "dataset.datastore.personalAccessToken", TOKEN,
                "dataset.campaignName", "unknown", "taskState", "Done");
        assertThrows(ComponentException.class, () -> action("suggestions", "CAMPAIGN_FIELDS_LIST", set));
        assertThrows(ComponentException.class, () -> action("suggestions", "TASK_ASSIGNEE_LIST_OUTPUT", set));
        // a URL with a fragment is refused before any call
        assertThrows(ComponentException.class,
                () -> action("healthcheck", "ACTION_BASIC_HEALTH_CHECK", Map.of("datastore.url", url + "#x", "datastore.personalAccessToken", "t")));
    }

    @Test
    void migrationSavesPriorityValues() {
        // From version 1 the label "High" is replaced by its stored value "3". "ANY_PRIORITY"
        // matches no label and stays as it is.
        assertEquals("3", host.migrate("DataStewardship/DSOutput", 1, Map.of("configuration.taskPriority", "High")).get("configuration.taskPriority"));
        assertEquals("ANY_PRIORITY", host.migrate("DataStewardship/DSInputMapper", 1, Map.of("configuration.taskPriority", "ANY_PRIORITY"))
                .get("configuration.taskPriority"));
    }

    /**
     * Calls an action of the DataStewardship family by type and name; the last argument is passed
     * as null.
     */
    private Object action(final String type, final String name, final Map<String, String> props) {
        return host.action("DataStewardship", type, name, props, null);
    }

    /**
     * dynamic_values actions return Values and suggestions actions return SuggestionValues; any
     * other result type fails the cast.
     */
    private static List<String> ids(final Object values) {
        return values instanceof Values ? ((Values) values).getItems().stream().map(Values.Item::getId).collect(Collectors.toList())
                : ((SuggestionValues) values).getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList());
    }
}
