/*
 * Runs the Tableau input and output components and the connector's actions end to end against one
 * local TableauServer, started once for the whole class. Every write goes through Host.run of
 * Tableau/Output and is checked by reading the same data source back with Tableau/Input, so each
 * result shows what the server holds afterwards. The server and its data sources are static and
 * shared by all tests, so each test writes under its own data source name and does not depend on
 * what another test wrote.
 */
package org.talend.components.tableau.hyper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.runtime.host.Host;
import org.talend.sdk.component.runtime.record.RecordBuilderFactoryImpl;

import servers.tableau.TableauServer;

class TableauTest {

    private static final RecordBuilderFactory FACTORY = new RecordBuilderFactoryImpl("test");

    /**
     * A fixed UTC instant is written into every row's at field, so the read-back can be compared
     * by instant.
     */
    private static final ZonedDateTime WHEN = ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneOffset.UTC);

    private static TableauServer server;

    private static String url;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        // One user with a password and one access token with a secret: props signs in with the
        // user, and actions also signs in with the token.
        server = new TableauServer().addUser("", "ann", "pw").addToken("", "tok", "secret");
        // The inner call makes the top-level project Sales (null parent), and its result becomes
        // the parent of the nested project. This gives the path Sales/2024 that props targets.
        server.addProject("", "2024", server.addProject("", "Sales", null));
        // This project's own name holds a slash; actions uses it to show how such a name is
        // escaped in suggestions.
        server.addProject("", "a/b", null);
        // start returns the base URL that every configuration map points at.
        url = server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Builds the flat component configuration by giving each base key the prefix, e.g. prefix
     * configuration.dataset. gives configuration.dataset.datastore.serverUrl. The immutable Map.of
     * is copied into a HashMap so extra can add to it. extra is read as key/value pairs taken as
     * they are, without the prefix, and an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Map<String, String> props(final String prefix, final String dataSource, final String... extra) {
        final Map<String, String> props = new HashMap<>(Map.of(prefix + "datastore.serverUrl", url,
                prefix + "datastore.basicAuth.username", "ann", prefix + "datastore.basicAuth.password", "pw",
                prefix + "projectName", "Sales/2024", prefix + "dataSourceName", dataSource));
        for (int i = 0; i < extra.length; i += 2) {
            props.put(extra[i], extra[i + 1]);
        }
        return props;
    }

    private static Record row(final String name, final int qty) {
        final Schema.Entry.Builder entry = FACTORY.newEntryBuilder();
        final Record address = FACTORY.newRecordBuilder().withString("city", "Lyon").build();
        // Each row has one entry per type; for qty 2 the derived values are big 20, price 2.5 and
        // ok true, as inputReadsEveryTypeAndTheChosenColumns checks. The entry builder is reused,
        // so the note entry sets its element schema to null rather than keeping the address
        // schema, and note is written as an explicit null.
        return FACTORY.newRecordBuilder().withString("name", name).withInt("qty", qty).withLong("big", 10L * qty)
                .withDouble("price", qty + 0.5).withBoolean("ok", qty % 2 == 0).withDateTime("at", WHEN)
                .withRecord(entry.withName("address").withType(Schema.Type.RECORD).withNullable(true)
                        .withElementSchema(address.getSchema()).build(), address)
                .with(entry.withName("note").withType(Schema.Type.STRING).withNullable(true).withElementSchema(null).build(), null)
                .build();
    }

    private List<Record> output(final String dataSource, final String action, final Record... rows) {
        // The output action key sits beside the dataset, not under it, so it is passed unprefixed
        // through extra. The data source is then read back, so callers check the stored rows
        // rather than what was sent.
        host.run("Tableau/Output", props("configuration.dataset.", dataSource, "configuration.outputAction", action), List.of(rows));
        return input(dataSource);
    }

    private List<Record> input(final String dataSource, final String... extra) {
        // The input gets no incoming records (null), and its rows are taken from the __default__
        // output branch.
        return host.run("Tableau/Input", props("configuration.dataset.", dataSource, extra), null).get("__default__").stream()
                .map(Record.class::cast).collect(Collectors.toList());
    }

    private static List<String> names(final List<Record> records) {
        return records.stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    @Test
    void outputCreatesAppendsOverwrites() {
        // The three writes run in order on one data source, each checked against the state the one
        // before left: CREATE gives a, b; APPEND adds c; OVERWRITE leaves only d.
        assertEquals(List.of("a", "b"), names(output("sales", "CREATE", row("a", 1), row("b", 2))));
        assertEquals(List.of("a", "b", "c"), names(output("sales", "APPEND", row("c", 3))));
        assertEquals(List.of("d"), names(output("sales", "OVERWRITE", row("d", 4))));
        // a second CREATE of the same data source is refused by the server
        final ComponentException error = assertThrows(ComponentException.class, () -> output("sales", "CREATE", row("e", 5)));
        // The message must carry the server's error code checked here, and the message itself is
        // passed as the failure text.
        assertTrue(error.getMessage().contains("409004"), error.getMessage());
        // APPEND to a data source that does not exist yet fails as well
        assertThrows(ComponentException.class, () -> output("nothing-yet", "APPEND", row("f", 6)));
    }

    @Test
    void inputReadsEveryTypeAndTheChosenColumns() {
        output("typed", "CREATE", row("x", 2));
        final Record record = input("typed").get(0);
        assertEquals("x", record.getString("name"));
        assertEquals(2, record.getInt("qty"));
        assertEquals(20L, record.getLong("big"));
        assertEquals(2.5, record.getDouble("price"));
        assertTrue(record.getBoolean("ok"));
        assertEquals(WHEN.toInstant(), record.getDateTime("at").toInstant());
        assertEquals("Lyon", record.getRecord("address").getString("city"));
        assertNull(record.getString("note"));

        // Selecting qty and then name still returns name, qty: the columns come back in the data
        // source's order, not in the order chosen.
        final Record chosen = input("typed", "configuration.dataset.schema[0]", "qty", "configuration.dataset.schema[1]", "name").get(0);
        assertEquals(List.of("name", "qty"), chosen.getSchema().getEntries().stream().map(Schema.Entry::getName).collect(Collectors.toList()));

        final ComponentException missing = assertThrows(ComponentException.class, () -> input("unknown"));
        assertTrue(missing.getMessage().contains("unknown"), missing.getMessage());
    }

    @Test
    void actions() {
        output("listed", "CREATE", row("a", 1));
        final Map<String, String> store = Map.of("datastore.serverUrl", url, "datastore.basicAuth.username", "ann",
                "datastore.basicAuth.password", "pw");
        // Health check with user and password. A wrong password must give KO rather than throw,
        // and a token sign-in uses the TOKEN auth method and its keys in place of basicAuth.
        assertEquals(HealthCheckStatus.Status.OK,
                ((HealthCheckStatus) host.action("Tableau", "healthcheck", "ACTION_HEALTH_CHECK", store, null)).getStatus());
        final Map<String, String> wrong = new HashMap<>(store);
        wrong.put("datastore.basicAuth.password", "bad");
        assertEquals(HealthCheckStatus.Status.KO,
                ((HealthCheckStatus) host.action("Tableau", "healthcheck", "ACTION_HEALTH_CHECK", wrong, null)).getStatus());
        final Map<String, String> token = Map.of("datastore.serverUrl", url, "datastore.authMethod", "TOKEN",
                "datastore.accessTokenAuth.tokenName", "tok", "datastore.accessTokenAuth.tokenSecret", "secret");
        assertEquals(HealthCheckStatus.Status.OK,
                ((HealthCheckStatus) host.action("Tableau", "healthcheck", "ACTION_HEALTH_CHECK", token, null)).getStatus());

        final SuggestionValues projects = (SuggestionValues) host.action("Tableau", "suggestions", "ACTION_FETCH_PROJECTS", token, null);
        // Labels show nested projects as parent/child and escape a slash inside a project name
        // with one backslash (a\/b). Ids escape that backslash once more (a\\/b), so label and id
        // differ only for such names.
        assertEquals(List.of("Sales", "Sales/2024", "a\\/b"),
                projects.getItems().stream().map(SuggestionValues.Item::getLabel).collect(Collectors.toList()));
        assertEquals(List.of("Sales", "Sales/2024", "a\\\\/b"),
                projects.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()));

        final Map<String, String> project = new HashMap<>(store);
        project.put("projectName", "Sales/2024");
        final SuggestionValues sources = (SuggestionValues) host.action("Tableau", "suggestions", "ACTION_FETCH_DATASOURCES", project, null);
        assertTrue(sources.getItems().stream().anyMatch(i -> "listed".equals(i.getId())));
        // Data sources are listed only for the project that holds them: the parent Sales shows
        // none of those in Sales/2024.
        project.put("projectName", "Sales");
        assertTrue(((SuggestionValues) host.action("Tableau", "suggestions", "ACTION_FETCH_DATASOURCES", project, null)).getItems().isEmpty());

        // Schema discovery takes the dataset keys under the shorter dataset. prefix. The nested
        // address comes back as one RECORD column, and the all-null note still comes back as
        // STRING.
        final Schema schema = (Schema) host.action("Tableau", "schema", "TABLEAU_DISCOVER_SCHEMA", props("dataset.", "listed"), null);
        assertEquals("name:STRING qty:INT big:LONG price:DOUBLE ok:BOOLEAN at:DATETIME address:RECORD note:STRING",
                schema.getEntries().stream().map(e -> e.getName() + ":" + e.getType()).collect(Collectors.joining(" ")));
    }
}
