/*
 * Runs the Salesforce Marketing Input and Output components end to end through one shared Host,
 * against a MarketingCloudServer started once for the whole class. The server's auth and SOAP URL
 * patterns reach the components through system properties. Each test builds a flat option map with
 * props(), sends JSON records through output() and reads records back with input(). Each test uses
 * a different subdomain, t0 to t5, and counts the IDs it asserts from the first object it creates
 * there.
 */
package org.talend.components.salesforce.marketing;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.marketing.MarketingCloudServer;

/** The Input and Output jobs through the host against the Marketing Cloud stand-in; each test has its own tenant. */
class MarketingJobsTest {

    /**
     * The client "app"/"s3cret" must match the clientId and clientSecret that props() sends. The
     * user "ops"/"pw" must match the username token in usernameTokenSignsTheCalls. If either side
     * changes alone, authentication fails.
     */
    private static final MarketingCloudServer SERVER = new MarketingCloudServer().client("app", "s3cret").user("ops", "pw");

    /**
     * A static Host is shared by every test method, so the tests are kept apart by tenant, not by
     * Host instance.
     */
    private static final Host HOST = new Host();

    @BeforeAll
    static void start() throws Exception {
        // The server is started first, and only then are its URL patterns copied into sfm.auth.url
        // and sfm.soap.url. Both properties are set before any test runs.
        SERVER.start();
        System.setProperty("sfm.auth.url", SERVER.authUrlPattern());
        System.setProperty("sfm.soap.url", SERVER.soapUrlPattern());
    }

    @AfterAll
    static void stop() {
        // Only the server is stopped; the two system properties set in start() stay in place.
        SERVER.stop();
    }

    /**
     * Builds an option map for one tenant and object type, using the same client credentials the
     * server was given. The extra arguments are read as key/value pairs, and a later pair
     * overwrites any equal key. For example, props("t1", "Subscriber", "configuration.batchSize",
     * "2") yields five entries. An odd number of extras throws ArrayIndexOutOfBoundsException when
     * more[i + 1] is read.
     */
    private static Map<String, String> props(final String tenant, final String objectType, final String... more) {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.dataset.datastore.subdomain", tenant);
        props.put("configuration.dataset.datastore.accessToken.clientId", "app");
        props.put("configuration.dataset.datastore.accessToken.clientSecret", "s3cret");
        props.put("configuration.dataset.objectType", objectType);
        for (int i = 0; i < more.length; i += 2) {
            props.put(more[i], more[i + 1]);
        }
        return props;
    }

    /**
     * Parses the JSON array into records and runs them through the Output component. It returns
     * what reached the default branch, or an empty list when nothing did, as happens with DELETE.
     */
    private static List<Object> output(final Map<String, String> props, final String json) {
        return HOST.run("SalesforceMarketing/Output", props, HOST.records(new StringReader(json))).getOrDefault(Host.DEFAULT_BRANCH, List.of());
    }

    /**
     * Runs the Input component with no incoming records and casts each output object to Record.
     * Unlike output(), it uses get(), so the default branch must be present in the result.
     */
    private static List<Record> input(final Map<String, String> props) {
        return HOST.run("SalesforceMarketing/Input", props, List.of()).get(Host.DEFAULT_BRANCH).stream().map(Record.class::cast)
                .collect(Collectors.toList());
    }

    private static void subscribers(final String tenant, final int count) {
        final String json = java.util.stream.IntStream.range(0, count)
                .mapToObj(i -> "{\"EmailAddress\":\"s" + i + "@example.com\",\"SubscriberKey\":\"k" + i + "\",\"Status\":\"Active\"}")
                .collect(Collectors.joining(",", "[", "]"));
        output(props(tenant, "Subscriber", "configuration.operationType", "CREATE"), json);
    }

    @Test
    void theFamilysActionsOf057AreServedHere() {
        final Map<String, String> datastore = new HashMap<>();
        // The health check reads datastore options under "configuration." rather than
        // "configuration.dataset.datastore.", so each key is rewritten. For example,
        // "configuration.dataset.datastore.subdomain" becomes "configuration.subdomain". The
        // objectType key has no such prefix and is copied unchanged.
        props("t0", "Subscriber").forEach((k, v) -> datastore.put(k.replace("configuration.dataset.datastore.", "configuration."), v));
        assertEquals(HealthCheckStatus.Status.OK, ((HealthCheckStatus) HOST.action("SalesforceMarketing", "healthcheck",
                "HEALTH_CHECK_SALESFORCE_MARKETING", datastore, null)).getStatus());
    }

    @Test
    void createThenInputInPages() {
        // Each soapElements entry maps a record column to an element path. Here "attr" and "color"
        // fill the name and value of the first attribute. The second and third records carry only
        // "mail".
        final List<Object> created = output(props("t1", "Subscriber", "configuration.operationType", "CREATE",
                "configuration.soapElements[0].column", "mail", "configuration.soapElements[0].element", "/emailAddress",
                "configuration.soapElements[1].column", "color", "configuration.soapElements[1].element", "/attributes[0]/value",
                "configuration.soapElements[2].column", "attr", "configuration.soapElements[2].element", "/attributes[0]/name"),
                "[{\"mail\":\"a@example.com\",\"attr\":\"Color\",\"color\":\"red\"},{\"mail\":\"b@example.com\"},{\"mail\":\"c@example.com\"}]");
        assertEquals(3, created.size());
        // One output record comes back per input record, and the first subscriber in the fresh
        // tenant gets NewID 1.
        assertEquals(1, ((Record) created.get(0)).getInt("NewID"));

        // With batchSize 2, reading the three subscribers takes more than one page, and the
        // creation order must hold across pages.
        final List<Record> read = input(props("t1", "Subscriber", "configuration.batchSize", "2"));
        assertEquals(List.of("a@example.com", "b@example.com", "c@example.com"),
                read.stream().map(r -> r.getString("EmailAddress")).collect(Collectors.toList()));
        assertEquals(3, read.get(2).getInt("ID"));
    }

    @Test
    void updateAndDeleteFindObjectsByKey() {
        // The three seeded subscribers get IDs 1 to 3 in key order, so k1 is ID 2 and k0 is ID 1.
        subscribers("t2", 3);
        final List<Object> updated = output(props("t2", "Subscriber", "configuration.operationType", "UPDATE"),
                "[{\"SubscriberKey\":\"k1\",\"Status\":\"Unsubscribed\"}]");
        // The UPDATE record names its subscriber only by SubscriberKey k1, and the output reports
        // the ID it resolved, 2.
        assertEquals(2, ((Record) updated.get(0)).getInt("ID"));
        // A successful DELETE of ID 1 (k0) sends nothing to the default branch.
        assertTrue(output(props("t2", "Subscriber", "configuration.operationType", "DELETE"), "[{\"ID\":1}]").isEmpty());

        final List<Record> read = input(props("t2", "Subscriber"));
        // After the delete and the update, only k1 (now Unsubscribed) and k2 (still Active)
        // remain.
        assertEquals(List.of("k1:Unsubscribed", "k2:Active"),
                read.stream().map(r -> r.getString("SubscriberKey") + ":" + r.getString("Status")).collect(Collectors.toList()));
        // a key that names nothing: the whole request fails
        final ComponentException error = assertThrows(ComponentException.class,
                () -> output(props("t2", "Subscriber", "configuration.operationType", "DELETE"), "[{\"ID\":1}]"));
        // ID 1 was already deleted above, so this second delete names no object and the request
        // ends in a ComponentException.
        assertEquals("The operation Delete failed: Error", error.getMessage());
    }

    @Test
    void performAndScheduleStartTasksOnTheObjects() {
        final Record created = (Record) output(props("t3", "EmailSendDefinition", "configuration.operationType", "CREATE"),
                "[{\"Name\":\"welcome\",\"CustomerKey\":\"w\"}]").get(0);
        // PERFORM finds the definition by its CustomerKey "w" and starts it.
        final Record performed = (Record) output(props("t3", "EmailSendDefinition", "configuration.operationType", "PERFORM",
                "configuration.action", "start"), "[{\"CustomerKey\":\"w\"}]").get(0);
        assertEquals("OK", performed.getString("StatusCode"));
        // The interaction object ID equals the NewObjectID returned by CREATE, which shows that
        // PERFORM acted on the object just created.
        assertEquals(created.getString("NewObjectID"), performed.getString("InteractionObjectID"));

        // A weekly recurrence on Monday only, ending after 4 occurrences, starting from the given
        // date-time. The map is reused below with only the action changed.
        final Map<String, String> schedule = props("t3", "EmailSendDefinition", "configuration.operationType", "SCHEDULE",
                "configuration.action", "start", "configuration.scheduleForm.startDateTime", "2030-01-06T08:00:00",
                "configuration.scheduleForm.occurrences", "4", "configuration.scheduleForm.recurrenceForm.type", "WEEKLY",
                "configuration.scheduleForm.recurrenceForm.recurrenceRangeType", "END_AFTER",
                "configuration.scheduleForm.recurrenceForm.daysOfWeek.monday", "true");
        final Record scheduled = (Record) output(schedule, "[{\"ID\":1}]").get(0);
        assertEquals("Scheduled start", scheduled.getString("StatusMessage"));
        // The returned ID is a string longer than 10 characters, not the ID 1 that was sent.
        assertTrue(scheduled.getString("ID").length() > 10);

        // the server refuses an action the object type has not
        schedule.put("configuration.action", "stop");
        // Only the action differs from the successful schedule above, so the refusal comes from
        // "stop" alone.
        assertThrows(ComponentException.class, () -> output(schedule, "[{\"ID\":1}]"));
    }

    @Test
    void usernameTokenSignsTheCalls() {
        subscribers("t4", 1);
        // Username-token authentication replaces the client credentials, using the user registered
        // on the server. The schema lists one column, EmailAddress.
        final Map<String, String> props = props("t4", "Subscriber", "configuration.dataset.datastore.authMode", "USERNAME_TOKEN",
                "configuration.dataset.datastore.usernameToken.username", "ops",
                "configuration.dataset.datastore.usernameToken.password", "pw",
                "configuration.dataset.schema[0].originalDbColumnName", "EmailAddress");
        final List<Record> read = input(props);
        assertEquals("s0@example.com", read.get(0).getString("EmailAddress"));
        // Because the schema names only EmailAddress, each record carries that single entry.
        assertEquals(1, read.get(0).getSchema().getEntries().size());

        props.put("configuration.dataset.datastore.usernameToken.password", "wrong");
        // A wrong password fails the login. The test only expects a RuntimeException whose message
        // contains "Login failed", not specifically a ComponentException.
        assertTrue(assertThrows(RuntimeException.class, () -> input(props)).getMessage().contains("Login failed"));
    }

    @Test
    void createWithoutTheRequiredElementFails() {
        // The record carries a SubscriberKey but no EmailAddress, unlike every other successful
        // Subscriber CREATE in this class.
        final ComponentException error = assertThrows(ComponentException.class, () -> output(
                props("t5", "Subscriber", "configuration.operationType", "CREATE"), "[{\"SubscriberKey\":\"x\"}]"));
        assertEquals("The operation Create failed: Error", error.getMessage());
        // a column that names no element of the object
        assertThrows(ComponentException.class, () -> output(props("t5", "Subscriber", "configuration.operationType", "CREATE"),
                "[{\"Mail\":\"x@example.com\"}]"));
    }
}
