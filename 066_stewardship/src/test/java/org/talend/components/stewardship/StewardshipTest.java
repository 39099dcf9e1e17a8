/*
 * Exercises the Output, Input and Delete components of QlikDataStewardship, together with their
 * actions, migration and errors, against a local stewardship server started once for the class.
 * sprint() registers a sprint with its fields and stewards on the server and returns job
 * properties pointing at it. run() feeds JSON rows to a component through Host, and values() reads
 * a field back from the records the server holds. Each test uses its own sprint id, which keeps
 * the records of different tests apart.
 */
package org.talend.components.stewardship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.runtime.host.Host;

import servers.stewardship.StewardshipServer;

class StewardshipTest {

    /**
     * The token the server accepts; every job sends it through the datastore properties.
     */
    private static final String TOKEN = "steward-token";

    /**
     * The first row carries an external id so that a later run can update it; the third has a
     * column that no sprint field matches.
     */
    private static final String ROWS = "[{\"name\":\"Alice\",\"city\":\"Paris\",\"QDS_EXTERNAL_ID\":\"c1\"},"
            + "{\"name\":\"Bob\",\"city\":\"Lyon\"},{\"name\":\"Carol\",\"city\":\"Nice\",\"extra\":\"dropped\"}]";

    private static StewardshipServer server;

    private static String url;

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

    /** A sprint with two fields and two stewards, and the job properties on it (plus extra key/value pairs). */
    private static Map<String, String> sprint(final String id, final String... extra) {
        // The name field is labelled, city has no label, and the two stewards have ids u1 and u2.
        server.sprint(id, "Sprint " + id).field("name", "Customer name").field("city", null).steward("u1", "Ann", "ann@example.com")
                .steward("u2", "Bo", "bo@example.com");
        final Map<String, String> props = new HashMap<>(Map.of("configuration.dataset.datastore.url", url,
                "configuration.dataset.datastore.token", TOKEN, "configuration.dataset.sprint", id));
        // The extra arguments are key/value pairs, so their count must be even; they override the
        // base properties.
        for (int i = 0; i < extra.length; i += 2) {
            props.put(extra[i], extra[i + 1]);
        }
        return props;
    }

    private Map<String, List<Object>> run(final String name, final Map<String, String> props, final String json) {
        return host.run("QlikDataStewardship/" + name, props, host.records(new StringReader(json)));
    }

    private List<String> values(final String sprint, final String field) {
        // Gives one value per stored record in server order, or null where a record has no such
        // field.
        return server.records(sprint).stream().map(r -> r.getJsonArray("fields").stream().map(f -> f.asJsonObject())
                .filter(f -> f.getString("name").equals(field)).map(f -> f.getString("value")).findFirst().orElse(null))
                .collect(Collectors.toList());
    }

    @Test
    void outputCreatesThenUpdatesByExternalId() {
        // The custom assignee is given as an email with spaces around it; the assertions below
        // expect it resolved to steward u2.
        final Map<String, String> props = sprint("out", "configuration.metadata.priority.value", "HIGH",
                "configuration.metadata.assignee.value", "CUSTOM_ASSIGNEE_VALUE", "configuration.metadata.assignee.custom", " bo@example.com ",
                "configuration.metadata.tags[0]", "vip");
        run("Output", props, ROWS);
        // The same external id c1 as the first row, so this run updates that record instead of
        // adding one.
        run("Output", props, "[{\"name\":\"Alice\",\"city\":\"Rome\",\"QDS_EXTERNAL_ID\":\"c1\"}]");
        final List<JsonObject> records = server.records("out");
        // Three records, not four, because the second run changed the first record's city to Rome.
        assertEquals(3, records.size());
        assertEquals(List.of("Rome", "Lyon", "Nice"), values("out", "city"));
        assertEquals("u2", records.get(0).getJsonObject("stewardAssignee").getString("id"));
        assertEquals("HIGH", records.get(1).getString("priority"));
        assertEquals("vip", records.get(2).getJsonArray("tags").getString(0));
    }

    @Test
    void inputReadsPagesFilteredAndMarksThemConsumed() {
        run("Output", sprint("in"), ROWS);
        // A fourth record assigned to u1, which the no-assignee filter below leaves out.
        run("Output", sprint("in", "configuration.metadata.assignee.value", "u1"), "[{\"name\":\"Dan\",\"city\":\"Oslo\"}]");
        // batchSize 1 makes each page hold one record, so the three records come from three pages.
        final Map<String, String> props = sprint("in", "configuration.batchSize", "1", "configuration.markRecordsAsConsumed", "true",
                "configuration.consumption", "UNCONSUMED", "configuration.metadata.assignees[0].value", "NO_ASSIGNEE_VALUE");
        final List<Object> first = run("Input", props, "[]").get("__default__");
        assertEquals(List.of("Alice", "Bob", "Carol"), first.stream().map(r -> ((Record) r).getString("name")).collect(Collectors.toList()));
        final Record alice = (Record) first.get(0);
        assertEquals("c1", alice.getString("QDS_EXTERNAL_ID"));
        // Besides the sprint fields, the record carries QDS_ metadata columns such as the external
        // id and the state.
        assertEquals("TO_CORRECT", alice.getString("QDS_STATE"));
        assertEquals("Paris", alice.getString("city"));
        // every page was consumed: a second read of the unconsumed records finds none
        assertEquals(List.of(), run("Input", props, "[]").get("__default__"));
        // Only the three records that were read are marked consumed; the record assigned to u1
        // stays unconsumed.
        assertEquals(List.of(true, true, true, false), server.records("in").stream().map(r -> r.getBoolean("consumed")).collect(Collectors.toList()));
    }

    @Test
    void deleteByIdAndByFilter() {
        run("Output", sprint("del"), ROWS);
        // Two more records with priority LOW, five in all.
        run("Output", sprint("del", "configuration.metadata.priority.value", "LOW"), "[{\"name\":\"Dan\"},{\"name\":\"Eve\"}]");
        final String firstId = server.records("del").get(0).getString("id");
        // Deletes by id the first record and an id that does not exist: only the first goes, and
        // the unknown id does not fail the run.
        run("Delete", sprint("del", "configuration.deleteById", "true", "configuration.deleteByColumn", "QDS_ID"),
                "[{\"QDS_ID\":\"" + firstId + "\"},{\"QDS_ID\":\"missing\"}]");
        assertEquals(List.of("Bob", "Carol", "Dan", "Eve"), values("del", "name"));
        // Without deleteById the delete goes by filter, here priority LOW, and the number deleted
        // comes out on the $variables branch.
        final Map<String, List<Object>> out = run("Delete", sprint("del", "configuration.deleteRecordMetadata.priorities[0].value", "LOW"),
                "[{\"any\":1},{\"any\":2}]");
        assertEquals(Map.of("NB_LINE_DELETED", 2), out.get("$variables").get(0));
        assertEquals(List.of("Bob", "Carol"), values("del", "name"));
        // delete by id needs the id column in every record
        final ComponentException missing = assertThrows(ComponentException.class,
                () -> run("Delete", sprint("del", "configuration.deleteById", "true", "configuration.deleteByColumn", "QDS_ID"), "[{\"x\":1}]"));
        assertTrue(missing.getMessage().contains("QDS_ID"));
    }

    @Test
    void actions() {
        sprint("act");
        final SuggestionValues sprints = (SuggestionValues) host.action("QlikDataStewardship", "suggestions", "ListSprints",
                Map.of("datastore.url", url, "datastore.token", TOKEN), null);
        // The label adds two parenthesized parts after the sprint's name.
        assertTrue(sprints.getItems().stream().anyMatch(i -> i.getId().equals("act") && i.getLabel().equals("Sprint act (Resolution) (ACTIVE)")));
        final SuggestionValues assignees = (SuggestionValues) host.action("QlikDataStewardship", "suggestions", "ListAssignees",
                Map.of("dataset.datastore.url", url, "dataset.datastore.token", TOKEN, "dataset.sprint", "act"), null);
        // No assignee comes first and custom assignee last, with the sprint's stewards in between.
        assertEquals(List.of("NO_ASSIGNEE_VALUE", "u1", "u2", "CUSTOM_ASSIGNEE_VALUE"),
                assignees.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()));
        final Schema schema = (Schema) host.action("QlikDataStewardship", "schema_extended", "StewardshipDataset", sprint("act"), null);
        // The first entry is the name field, with its label as comment.
        assertEquals(15, schema.getEntries().size());
        assertEquals("Customer name", schema.getEntries().get(0).getComment());
        // The Delete component has no fixed schema.
        assertEquals(0, ((Schema) host.action("QlikDataStewardship", "schema_extended", "Delete", sprint("act"), null)).getEntries().size());
    }

    @Test
    void migrationKeepsVersion1DeletesById() {
        // A version 1 configuration without deleteById gets "true" and keeps deleting by id; a
        // version 2 configuration is left unset.
        assertEquals("true", host.migrate("QlikDataStewardship/Delete", 1, Map.of("configuration.deleteByColumn", "id"))
                .get("configuration.deleteById"));
        assertEquals(null, host.migrate("QlikDataStewardship/Delete", 2, Map.of()).get("configuration.deleteById"));
    }

    @Test
    void errors() {
        // a token that is no HTTP token is refused before any call
        assertThrows(ComponentException.class, () -> run("Output", sprint("err", "configuration.dataset.datastore.token", "a b"), "[]"));
        // the server's answer is part of the error of a refused call
        final ComponentException unknown = assertThrows(ComponentException.class,
                () -> run("Input", sprint("err", "configuration.dataset.sprint", "nope"), "[]"));
        assertTrue(unknown.getMessage().contains("404") && unknown.getMessage().contains("nope"), unknown.getMessage());
    }
}
