/*
 * Runs the connector's health check and property suggestions through an in-process component Host
 * against a local fake Analytics server. The server is started once for the class. Its base URL
 * goes into the GAService root-URL system property so the service calls it, and the server mints a
 * service-account key for the tests. Each action receives only the datastore's JSON credentials
 * option.
 */
package org.talend.components.google.analytics4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.google.analytics4.service.GAService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.analytics.AnalyticsServer;

class Analytics4ActionsTest {

    private static final Host HOST = new Host();

    private static AnalyticsServer server;

    private static String key;

    @BeforeAll
    static void start() throws Exception {
        server = new AnalyticsServer();
        // Must be in place before the first action runs, since it redirects the service's requests
        // to the fake server.
        System.setProperty(GAService.ROOT_URL_PROPERTY, server.start());
        key = server.newServiceAccountKey("reader@demo.iam.gserviceaccount.com");
    }

    @AfterAll
    static void stop() {
        // Cleared before the server stops so later code in the same JVM is not pointed at a
        // stopped server.
        System.clearProperty(GAService.ROOT_URL_PROPERTY);
        server.stop();
    }

    private static Object action(final String type, final String name, final String credentials) {
        // The family name plus action type and name select the service method, e.g. "suggestions"
        // with GA_LIST_PROPERTIES reaches listProperties.
        return HOST.action("GoogleAnalytics4", type, name, Map.of("datastore.jsonCredentials", credentials), null);
    }

    @Test
    void healthCheck() {
        assertEquals(new HealthCheckStatus(HealthCheckStatus.Status.OK, "Connection successful."),
                action("healthcheck", "GA_HEALTH_CHECK", key));
        // Empty credentials fail the blank check, so no request is made.
        assertEquals(new HealthCheckStatus(HealthCheckStatus.Status.KO, "The JSON credentials are required."),
                action("healthcheck", "GA_HEALTH_CHECK", ""));
        // A JSON object with only the type gets past the blank check but fails when credentials
        // are built. The KO comment therefore starts with the connection-failed text wrapping the
        // credentials error.
        final HealthCheckStatus broken = (HealthCheckStatus) action("healthcheck", "GA_HEALTH_CHECK", "{\"type\":\"service_account\"}");
        assertEquals(HealthCheckStatus.Status.KO, broken.getStatus());
        assertTrue(broken.getComment().startsWith("Connection failed: Could not create the credentials"), broken.getComment());
    }

    @Test
    void listPropertiesFollowsPages() {
        final SuggestionValues seeded = (SuggestionValues) action("suggestions", "GA_LIST_PROPERTIES", key);
        // Ordered by label: "Blog" before "Demo Shop", then "Shop app" before "Shop web".
        assertEquals(List.of("300003=Blog > Blog (300003)", "300002=Demo Shop > Shop app (300002)", "300001=Demo Shop > Shop web (300001)"),
                seeded.getItems().stream().map(i -> i.getId() + "=" + i.getLabel()).collect(Collectors.toList()));
        // Blank credentials are not turned into an empty list: the failure escapes listProperties
        // and the host raises it as a ComponentException.
        assertThrows(ComponentException.class, () -> action("suggestions", "GA_LIST_PROPERTIES", " "));

        // more accounts than one page (50) holds: every page is read
        for (int i = 0; i < 60; i++) {
            // Adds one account with one property per call, account ids "20" to "259" and property
            // ids "40" to "4059".
            server.addProperty("2" + i, "Zone " + i, "40" + i, "Site " + i);
        }
        // The 3 seeded properties plus 60 added ones give 63.
        assertEquals(63, ((SuggestionValues) action("suggestions", "GA_LIST_PROPERTIES", key)).getItems().size());
    }
}
