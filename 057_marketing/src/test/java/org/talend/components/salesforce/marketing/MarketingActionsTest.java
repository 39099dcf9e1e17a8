/*
 * Runs the component's actions through a Host against a local server, and points the auth and SOAP
 * URLs at that server through system properties before any test runs. Helpers build datastore
 * properties under a given prefix and flatten suggestion results and schemas into string lists
 * that can be compared. The tests cover the health check with a good and a bad secret, connection
 * creation, schema guessing, the output schema of each operation, suggestion lists, the schedule
 * definition builder and the rule for label indexes.
 */
package org.talend.components.salesforce.marketing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.salesforce.marketing.generated.DayOfWeekEnum;
import org.talend.components.salesforce.marketing.generated.MonthlyRecurrence;
import org.talend.components.salesforce.marketing.generated.MonthlyRecurrencePatternTypeEnum;
import org.talend.components.salesforce.marketing.generated.RecurrenceTypeEnum;
import org.talend.components.salesforce.marketing.generated.ScheduleDefinition;
import org.talend.components.salesforce.marketing.generated.WeekOfMonthEnum;
import org.talend.components.salesforce.marketing.output.SFMSoapOutputConfiguration;
import org.talend.components.salesforce.marketing.output.soap.RecurrenceForm;
import org.talend.components.salesforce.marketing.service.soap.SoapScheduleRequestBuilder;
import org.talend.components.salesforce.marketing.service.soap.data.SFMSoapEx;
import org.talend.components.salesforce.marketing.service.util.LabelEvaluator;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.marketing.MarketingCloudServer;

/** The actions through the host against the Marketing Cloud stand-in, and the rules the jobs rest on. */
class MarketingActionsTest {

    /**
     * The component family every action is addressed to.
     */
    private static final String FAMILY = "SalesforceMarketing";

    /**
     * Sets the client id and secret the server accepts; datastore uses the same id and takes the
     * secret from each test.
     */
    private static final MarketingCloudServer SERVER = new MarketingCloudServer().client("app", "s3cret");

    private static final Host HOST = new Host();

    @BeforeAll
    static void start() throws Exception {
        // Set once for the class, before any action runs, so every connection resolves to this
        // server.
        SERVER.start();
        System.setProperty("sfm.auth.url", SERVER.authUrlPattern());
        System.setProperty("sfm.soap.url", SERVER.soapUrlPattern());
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    /**
     * The prefix lets the same properties serve the health check (configuration.) and a dataset
     * (dataset.datastore.).
     */
    private static Map<String, String> datastore(final String prefix, final String secret) {
        final Map<String, String> props = new HashMap<>();
        props.put(prefix + "subdomain", "acme");
        props.put(prefix + "accessToken.clientId", "app");
        props.put(prefix + "accessToken.clientSecret", secret);
        return props;
    }

    /**
     * Invokes a suggestions action and keeps only the item ids, in order, so lists can be compared
     * exactly.
     */
    private static List<String> suggestions(final String name, final Map<String, String> props) {
        return ((SuggestionValues) HOST.action(FAMILY, "suggestions", name, props, null)).getItems().stream()
                .map(SuggestionValues.Item::getId).collect(Collectors.toList());
    }

    /**
     * Renders entries as name:TYPE (e.g. ID:INT), so one assertion checks column order and types
     * together.
     */
    private static List<String> names(final Schema schema) {
        return schema.getEntries().stream().map(e -> e.getName() + ":" + e.getType()).collect(Collectors.toList());
    }

    @Test
    void healthCheckSignsInAndReadsTheVersion() {
        // With the accepted secret the check must give OK and the version text; with a wrong
        // secret it must give KO, with the server's invalid_client reason in the comment.
        final HealthCheckStatus ok = (HealthCheckStatus) HOST.action(FAMILY, "healthcheck", "HEALTH_CHECK_SALESFORCE_MARKETING",
                datastore("configuration.", "s3cret"), null);
        assertEquals(HealthCheckStatus.Status.OK, ok.getStatus());
        assertEquals("Connected, API version 1.0.", ok.getComment());
        final HealthCheckStatus ko = (HealthCheckStatus) HOST.action(FAMILY, "healthcheck", "HEALTH_CHECK_SALESFORCE_MARKETING",
                datastore("configuration.", "wrong"), null);
        assertEquals(HealthCheckStatus.Status.KO, ko.getStatus());
        assertTrue(ko.getComment().contains("invalid_client"), ko.getComment());
    }

    @Test
    void createConnectionGivesASignedInPort() {
        // The returned port is already signed in: a version call on it succeeds without a separate
        // sign-in step.
        final SFMSoapEx soap = (SFMSoapEx) HOST.action(FAMILY, "create_connection", "", datastore("configuration.", "s3cret"), null);
        assertEquals("1.0", soap.versionInfo(new org.talend.components.salesforce.marketing.generated.VersionInfoRequestMsg())
                .getVersionInfo().getVersion());
    }

    @Test
    void guessSchemaFromTheCatalogueOrByDescribe() {
        final Map<String, String> props = datastore("dataset.datastore.", "s3cret");
        props.put("dataset.objectType", "List");
        // List is in the catalogue, so its schema is compared in full, column order included.
        assertEquals(List.of("ID:INT", "ObjectID:STRING", "CustomerKey:STRING", "CreatedDate:DATETIME", "ListName:STRING",
                "Description:STRING", "Category:INT"), names((Schema) HOST.action(FAMILY, "schema", "GUESS_SCHEMA", props, null)));
        // not in the catalogue: described by the server; EmailType's type is corrected, Owner is a complex type
        props.put("dataset.objectType", "Email");
        final List<String> described = names((Schema) HOST.action(FAMILY, "schema", "GUESS_SCHEMA", props, null));
        // Only a subset is checked, since the described schema can carry more columns.
        assertTrue(described.containsAll(List.of("ID:INT", "IsHTMLPaste:BOOLEAN", "EmailType:STRING", "CategoryID:INT")), described::toString);
    }

    @Test
    void outputSchemaFollowsTheOperation() {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.operationType", "CREATE");
        // The output schema depends only on the operation type; no datastore is given.
        assertEquals(List.of("NewID:INT", "NewObjectID:STRING"), names((Schema) HOST.action(FAMILY, "schema_extended", "Output", props, null)));
        props.put("configuration.operationType", "SCHEDULE");
        assertEquals(List.of("ID:STRING", "InteractionObjectID:STRING", "StatusCode:STRING", "StatusMessage:STRING"),
                names((Schema) HOST.action(FAMILY, "schema_extended", "Output", props, null)));
        props.put("configuration.operationType", "DELETE");
        // DELETE emits nothing, so its schema has no entries.
        assertTrue(((Schema) HOST.action(FAMILY, "schema_extended", "Output", props, null)).getEntries().isEmpty());
    }

    @Test
    void suggestions() {
        // Lists are compared with their order, so the order of suggestions is part of what is
        // tested.
        assertEquals(List.of("DataExtension", "Email", "EmailSendDefinition", "List", "Subscriber"), suggestions("OBJECT_TYPE", Map.of()));
        assertEquals(List.of("CREATE", "DELETE", "UPDATE", "PERFORM", "SCHEDULE"), suggestions("GET_OPERATION_TYPE", Map.of()));
        // The actions offered depend on the object type: EmailSendDefinition offers start,
        // Subscriber none.
        assertEquals(List.of("start"), suggestions("GET_ACTION", Map.of("operationType", "PERFORM", "objectType", "EmailSendDefinition")));
        assertEquals(List.of(), suggestions("GET_ACTION", Map.of("operationType", "PERFORM", "objectType", "Subscriber")));
        assertEquals(List.of("BY_DAY", "BY_WEEK", "BY_MONTH"), suggestions("GET_RECURRENCE_PATTERN", Map.of("recurrence", "YEARLY")));
        // element paths of the object's fields; a list element gets the next free index
        final List<String> elements = suggestions("GET_OBJECT_ELEMENTS", Map.of("objectType", "Subscriber",
                "soapElements[0].element", "/attributes[0]/name", "soapElements[1].element", "/attributes[0]/value"));
        // attributes[0] is already used by the configured elements, so the suggestion uses index
        // 1; fields nested under owner are not offered.
        assertTrue(elements.containsAll(List.of("/emailAddress", "/id", "/attributes[1]/name")), elements::toString);
        assertTrue(elements.stream().noneMatch(it -> it.startsWith("/owner/")), elements::toString);
    }

    @Test
    void scheduleDefinitionTakesOnlyTheEnabledParts() throws Exception {
        final SFMSoapOutputConfiguration configuration = new SFMSoapOutputConfiguration();
        // Enables the scheduled week but not the day of week, so the definition must keep SECOND
        // and drop FRIDAY.
        configuration.getScheduleForm().setStartDateTime(LocalDateTime.parse("2030-01-01T10:00:00")).getRecurrenceForm()
                .setType(RecurrenceTypeEnum.MONTHLY).setInterval(2).setRecurrencePattern(RecurrenceForm.RecurrencePattern.BY_WEEK)
                .setScheduledWeek(WeekOfMonthEnum.SECOND).setEnableScheduledWeek(true).setScheduledDayOfWeek(DayOfWeekEnum.FRIDAY);
        final ScheduleDefinition definition = SoapScheduleRequestBuilder.makeScheduleDefinition(configuration);
        final MonthlyRecurrence recurrence = (MonthlyRecurrence) definition.getRecurrence();
        // A local time without an offset comes out with no zone in the XML form.
        assertEquals("2030-01-01T10:00:00", definition.getStartDateTime().toXMLFormat());
        assertEquals(2, recurrence.getMonthlyInterval());
        assertEquals(MonthlyRecurrencePatternTypeEnum.BY_WEEK, recurrence.getMonthlyRecurrencePatternType());
        assertEquals(WeekOfMonthEnum.SECOND, recurrence.getScheduledWeek());
        assertNull(recurrence.getScheduledDayOfWeek());
    }

    @Test
    void labelsTakeTheNextFreeIndex() {
        final LabelEvaluator evaluator = new LabelEvaluator();
        // An empty [] takes one past the highest index among existing paths with the same prefix
        // and suffix. No match gives 0, /a[0]/b gives 1, the different suffix /c still gives 0,
        // and /a[2]/b gives 3 while /x is ignored.
        assertEquals("/a[0]/b", evaluator.evaluateValue("/a[]/b", List.of()));
        assertEquals("/a[1]/b", evaluator.evaluateValue("/a[]/b", List.of("/a[0]/b")));
        assertEquals("/a[0]/c", evaluator.evaluateValue("/a[]/c", List.of("/a[0]/b")));
        assertEquals("/a[3]/b", evaluator.evaluateValue("/a[]/b", List.of("/a[2]/b", "/x")));
    }
}
