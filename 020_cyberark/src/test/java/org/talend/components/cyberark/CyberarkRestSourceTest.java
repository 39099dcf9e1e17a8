/*
 * Runs the Input component in-process against a local CCP server that holds one secret. The tests
 * check the emitted record, the "$variables" output and the query parameters the server received,
 * including whether a reason is sent, plus schema discovery. The server is started once per class
 * and keeps a log of requests shared by all tests, so each test reads the last logged request as
 * the one its own run sent.
 */
package org.talend.components.cyberark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.runtime.host.Host;

import servers.cyberark.CcpServer;

class CyberarkRestSourceTest {

    private static final CcpServer SERVER = new CcpServer();

    private static String base;

    @BeforeAll
    static void start() throws Exception {
        base = SERVER.start();
        // The secret is stored under application, safe, folder and object name, the same values
        // that props() sends.
        SERVER.secrets().put("app1", "Finance", "root", "db-admin", "s3cr3t!");
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    /**
     * Builds the component options as flat dotted keys. The reason is put in only when it is
     * non-null, so a test can either leave it out or pass an empty one.
     */
    private static Map<String, String> props(final String object, final String reason) {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.dataset.datastore.host", base);
        props.put("configuration.dataset.appId", "app1");
        props.put("configuration.dataset.safe", "Finance");
        props.put("configuration.folder", "root");
        props.put("configuration.objectName", object);
        if (reason != null) {
            props.put("configuration.reason", reason);
        }
        return props;
    }

    @Test
    void inputEmitsTheSecretAndSetsTheVariable() {
        final Map<String, List<Object>> out = new Host().run("Cyberark/Input", props("db-admin", "audit"), null);
        // The secret comes out both as a one-field record on the default branch and as the SECRET
        // entry of the "$variables" output.
        final Record record = (Record) out.get("__default__").get(0);
        assertEquals("s3cr3t!", record.getString("secret"));
        assertEquals(1, out.get("__default__").size());
        assertEquals(Map.of("SECRET", "s3cr3t!"), out.get("$variables").get(0));
        // the reason is sent when given
        final Map<String, String> query = SERVER.secrets().requests().get(SERVER.secrets().requests().size() - 1);
        assertEquals(Map.of("AppID", "app1", "Safe", "Finance", "Folder", "root", "Object", "db-admin", "Reason", "audit"), query);
    }

    @Test
    void emptyReasonIsLeftOutAndAMissingSecretStopsTheJob() {
        // No secret is stored under "unknown", so the server answers 404 and the run throws with
        // that status in its message.
        final RuntimeException error = assertThrows(RuntimeException.class,
                () -> new Host().run("Cyberark/Input", props("unknown", ""), null));
        assertTrue(error.getMessage().contains("404"), error.getMessage());
        final Map<String, String> query = SERVER.secrets().requests().get(SERVER.secrets().requests().size() - 1);
        // An empty reason is treated like no reason at all: the query has no "Reason" parameter.
        assertFalse(query.containsKey("Reason"));
    }

    @Test
    void discoverSchemaGivesOneStringField() {
        // Schema discovery needs no option values; the schema is always the one string field
        // "secret".
        final Schema schema = (Schema) new Host().action("Cyberark", "discoverschema", "CyberarkCCPDataset", Map.of(), null);
        assertEquals(1, schema.getEntries().size());
        assertEquals("secret", schema.getEntries().get(0).getName());
        assertEquals(Schema.Type.STRING, schema.getEntries().get(0).getType());
    }
}
