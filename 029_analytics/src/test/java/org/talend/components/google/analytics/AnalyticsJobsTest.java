/*
 * Exercises the Google Analytics actions, datastore migration and report service end to end
 * against a local AnalyticsServer. The server starts once, and its URL is set as the
 * GAService.ROOT_URL_PROPERTY system property so the Google API client talks to it. A
 * service-account key issued by the server serves as the credentials. action runs a named action
 * through the shared Host with only the JSON credentials option, and labels reads the suggestion
 * labels in order.
 */
package org.talend.components.google.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.services.analyticsreporting.v4.model.DateRange;
import com.google.api.services.analyticsreporting.v4.model.Dimension;
import com.google.api.services.analyticsreporting.v4.model.GetReportsRequest;
import com.google.api.services.analyticsreporting.v4.model.Metric;
import com.google.api.services.analyticsreporting.v4.model.Report;
import com.google.api.services.analyticsreporting.v4.model.ReportRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.google.analytics.input.SchemaParser;
import org.talend.components.google.analytics.migration.GADatastoreMigration;
import org.talend.components.google.analytics.service.GAService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.runtime.host.Host;

import servers.analytics.AnalyticsServer;

class AnalyticsJobsTest {

    private static final String FAMILY = "GoogleAnalytics";

    private static final Host HOST = new Host();

    private static AnalyticsServer server;

    private static String key;

    @BeforeAll
    static void start() throws Exception {
        server = new AnalyticsServer();
        // Set before any action runs, so every client built in the tests targets the local server.
        System.setProperty(GAService.ROOT_URL_PROPERTY, server.start());
        key = server.newServiceAccountKey("reader@demo.iam.gserviceaccount.com");
    }

    @AfterAll
    static void stop() {
        // Cleared before stopping, so later tests in the same JVM do not aim at a stopped server.
        System.clearProperty(GAService.ROOT_URL_PROPERTY);
        server.stop();
    }

    private static Object action(final String type, final String name, final String credentials) {
        // null passes no options at all; the dimension and metric listings are called this way.
        return HOST.action(FAMILY, type, name, credentials == null ? Map.of() : Map.of("connection.jsonCredentials", credentials), null);
    }

    private static List<String> labels(final Object suggestions) {
        return ((SuggestionValues) suggestions).getItems().stream().map(SuggestionValues.Item::getLabel).collect(Collectors.toList());
    }

    @Test
    void healthCheck() {
        // HealthCheckStatus is compared with equals, so both the status and the exact comment must
        // match.
        assertEquals(new HealthCheckStatus(HealthCheckStatus.Status.OK, "Connection successful."),
                action("healthcheck", "GA_HEALTH_CHECK", key));
        // A blank key is expected to be reported as missing.
        assertEquals(new HealthCheckStatus(HealthCheckStatus.Status.KO, "The JSON credentials are required."),
                action("healthcheck", "GA_HEALTH_CHECK", " "));
        // a key the token endpoint does not know: the check reports the refused grant
        final HealthCheckStatus foreign = (HealthCheckStatus) action("healthcheck", "GA_HEALTH_CHECK",
                key.replaceFirst("\"private_key_id\":\"\\w+\"", "\"private_key_id\":\"revoked\""));
        assertEquals(HealthCheckStatus.Status.KO, foreign.getStatus());
        assertTrue(foreign.getComment().startsWith("Connection failed:") && foreign.getComment().contains("invalid_grant"),
                foreign.getComment());
    }

    @Test
    void listViews() {
        // Labels read account > property > view (id), in the order the action returns them.
        assertEquals(List.of("Blog > blog.example > Raw (90003)", "Demo Shop > www.shop.example > All Web Site Data (90001)",
                "Demo Shop > www.shop.example > Mobile only (90002)"), labels(action("suggestions", "GA_LIST_VIEWS", key)));
        // An empty key makes the suggestion action throw, while the health check turns a blank key
        // into a KO status.
        final ComponentException blank = assertThrows(ComponentException.class, () -> action("suggestions", "GA_LIST_VIEWS", ""));
        assertTrue(blank.getMessage().startsWith("Could not create the credentials"), blank.getMessage());
    }

    @Test
    void listDimensionsAndMetrics() {
        // deprecated (ga:visitors) and templatized (ga:dimensionXX, ga:metricXX) columns are left out
        assertEquals(List.of("Country (ga:country)", "Date (ga:date)", "Device Category (ga:deviceCategory)"),
                labels(action("suggestions", "GA_LIST_DIMENSIONS", null)));
        assertEquals(List.of("Pageviews (ga:pageviews)", "Sessions (ga:sessions)", "Users (ga:users)"),
                labels(action("suggestions", "GA_LIST_METRICS", null)));
    }

    @Test
    void datastoreMigration() {
        final String handler = GADatastoreMigration.class.getName();
        // From version 1, an empty or absent authType becomes SERVICE_ACCOUNT_KEY, and a value
        // that is already set is kept.
        assertEquals("SERVICE_ACCOUNT_KEY", HOST.migrate(handler, 1, Map.of("authType", "")).get("authType"));
        assertEquals("SERVICE_ACCOUNT_KEY", HOST.migrate(handler, 1, Map.of("readTimeout", "5")).get("authType"));
        assertEquals("APPLICATION_DEFAULT_CREDENTIALS",
                HOST.migrate(handler, 1, Map.of("authType", "APPLICATION_DEFAULT_CREDENTIALS")).get("authType"));
        // At version 2, the current one, the migration adds no authType.
        assertNull(HOST.migrate(handler, 2, Map.of("readTimeout", "5")).get("authType"));
    }

    /**
     * Holds the services that Host.injectServices fills, so the test can call GAService directly,
     * outside any component.
     */
    static class ReportCaller {

        @Service
        GAService gaService;

        @Service
        RecordBuilderFactory records;
    }

    @Test
    void reportPagesAndSchema() throws Exception {
        final ReportCaller caller = Host.injectServices(new ReportCaller());
        final org.talend.components.google.analytics.datastore.GADatastore datastore =
                new org.talend.components.google.analytics.datastore.GADatastore();
        datastore.setJsonCredentials(key);
        // A page size of 2 over a three-row result forces a second page.
        final ReportRequest request = new ReportRequest().setViewId("90001").setPageSize(2)
                .setDateRanges(List.of(new DateRange().setStartDate("2024-01-01").setEndDate("2024-01-02")))
                .setDimensions(List.of(new Dimension().setName("ga:country")))
                .setMetrics(List.of(new Metric().setExpression("ga:sessions")));
        final Report first = caller.gaService.getReportsResponse(datastore, new GetReportsRequest().setReportRequests(List.of(request)))
                .getReports().get(0);
        // A token on the first page means more rows remain.
        assertEquals("2", first.getNextPageToken());
        final Report second = caller.gaService.getReportsResponse(datastore,
                new GetReportsRequest().setReportRequests(List.of(request.setPageToken(first.getNextPageToken())))).getReports().get(0);
        // No token on the last page ends the paging.
        assertNull(second.getNextPageToken());
        assertEquals(List.of("France", "Germany"), first.getData().getRows().stream().map(r -> r.getDimensions().get(0))
                .collect(Collectors.toList()));
        assertEquals(List.of("Japan"), second.getData().getRows().stream().map(r -> r.getDimensions().get(0)).collect(Collectors.toList()));

        // Entries are keyed by column name, one per dimension and metric header.
        final Map<String, Schema.Entry> entries = new SchemaParser().getSchemaEntries(caller.records, first.getColumnHeader());
        assertEquals(List.of("ga:country", "ga:sessions"), entries.keySet().stream().sorted().collect(Collectors.toList()));
        // Every column, including the sessions metric, is expected as a nullable STRING.
        assertTrue(entries.values().stream().allMatch(e -> e.getType() == Schema.Type.STRING && e.isNullable()));
    }
}
