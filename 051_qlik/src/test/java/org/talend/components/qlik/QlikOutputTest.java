/*
 * Runs the Qlik output, health check, suggestions and migration end to end through an embedded
 * Host, against a QlikServer stub that starts once for the whole class. Every output run builds
 * its options with props, which always carries the host, the API key and a zero retry delay. It
 * then returns the FILE_ID variable, or fails with a ComponentException whose message is asserted.
 * The server keeps its spaces, knowledge bases and data files between tests, so each test creates
 * its own objects and uses distinct file names. One test raises the indexing delay and resets it
 * in a finally block.
 */
package org.talend.components.qlik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.qlik.QlikServer;

class QlikOutputTest {

    /**
     * The key the stub server is started with. The tests pass bad instead to get the
     * authentication error.
     */
    private static final String KEY = "qlik-key";

    private static QlikServer server;

    /**
     * Base URL returned by start, used as the datastore host in every option map below.
     */
    private static String base;

    /**
     * Static, so all tests share one directory, and a local file written twice under the same name
     * is overwritten.
     */
    @TempDir
    static Path dir;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        server = new QlikServer(KEY);
        base = server.start();
        // Two items per page, so the spaces listed in suggestionsFollowEveryPage span at least two
        // pages, and the suggestions must follow each next page to contain them all.
        server.setPageSize(2);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private Map<String, String> props(final String... pairs) {
        // The zero delay keeps the retries in the busy-indexing case from slowing the test. Pairs
        // added afterwards replace these defaults, as the bad API key does.
        final Map<String, String> props = new HashMap<>(Map.of("configuration.datastore.host", base,
                "configuration.datastore.apiKey", KEY, "configuration.indexationDelayBetweenRetriesInSeconds", "0"));
        // Arguments come as key, value, key, value. An odd count would make pairs[i + 1] run past
        // the end.
        for (int i = 0; i < pairs.length; i += 2) {
            props.put(pairs[i], pairs[i + 1]);
        }
        return props;
    }

    private Object run(final Map<String, String> props) {
        // Runs the Qlik/Output component with no input records and reads FILE_ID from the first
        // $variables entry. A failing run reaches the caller as a ComponentException.
        return ((Map<?, ?>) host.run("Qlik/Output", props, null).get("$variables").get(0)).get("FILE_ID");
    }

    private String file(final String name, final String content) throws Exception {
        // Writes the content into the shared temp directory and returns the path for
        // configuration.localFile.
        return Files.writeString(dir.resolve(name), content).toString();
    }

    @Test
    void createOverwriteAndDeleteKeepTheKnowledgeBaseInStep() throws Exception {
        // The space and knowledge base are fresh, so this test starts with no data sources.
        final String space = server.createSpace("sales");
        final String kb = server.createKnowledgeBase("docs");
        // No outputAction is passed, so this is the create path. Its FILE_ID is kept to check that
        // overwrite and delete report the same id.
        final Object id = run(props("configuration.spaceId", space, "configuration.knowledgeBaseId", kb,
                "configuration.fileNameCreate", "a.csv", "configuration.localFile", file("a.csv", "x;1")));
        // dataFile returns a stored file's content by space and name, or null when there is none.
        assertEquals("x;1", server.dataFile(space, "a.csv"));
        JsonObject source = server.knowledgeBase(kb).getJsonArray("datasources").getJsonObject(0);
        // The create adds a single data source to the knowledge base, with a.csv as its only file.
        assertEquals("[\"a.csv\"]", source.getJsonObject("fileConfig").getJsonArray("files").toString());

        // overwrite by name keeps the id; the file stays in its data source
        assertEquals(id, run(props("configuration.outputAction", "OVERWRITE", "configuration.spaceId", space,
                "configuration.knowledgeBaseId", kb, "configuration.fileNameOverwrite", "a.csv",
                "configuration.localFile", file("a2.csv", "x;2"))));
        assertEquals("x;2", server.dataFile(space, "a.csv"));
        // Still one data source: the overwritten name is already in it, so it is not added again.
        assertEquals(1, server.knowledgeBase(kb).getJsonArray("datasources").size());

        // delete by name removes the file and its emptied data source
        assertEquals(id, run(props("configuration.outputAction", "DELETE", "configuration.spaceId", space,
                "configuration.knowledgeBaseId", kb, "configuration.fileNameDelete", "a.csv")));
        assertNull(server.dataFile(space, "a.csv"));
        // Dropping the only file empties the data source, and the empty data source is removed
        // from the knowledge base.
        assertTrue(server.knowledgeBase(kb).getJsonArray("datasources").isEmpty());

        final ComponentException unknown = assertThrows(ComponentException.class, () -> run(props("configuration.spaceId", "nope",
                "configuration.fileNameCreate", "b.csv", "configuration.localFile", file("b.csv", "y"))));
        // The space id nope has no data file connection on the server, and the message names the
        // id.
        assertEquals("Unknown space 'nope' (no data file connection).", unknown.getMessage());
    }

    @Test
    void multiFileModeUploadsEachNonEmptyFileToThePersonalSpace() throws Exception {
        // Two files with content and one empty file, to show that the empty one is skipped.
        final Path files = Files.createDirectories(dir.resolve("multi"));
        Files.writeString(files.resolve("m1.txt"), "one");
        Files.writeString(files.resolve("m2.txt"), "two");
        Files.writeString(files.resolve("empty.txt"), "");
        final String kb = server.createKnowledgeBase("multi");
        // No spaceId is set, so each upload goes to the personal space, which the stub addresses
        // with a null space.
        run(props("configuration.fileUploadMode", "MULTI_FILE", "configuration.directoryPath", files.toString(),
                "configuration.knowledgeBaseId", kb));
        assertEquals("one", server.dataFile(null, "m1.txt"));
        assertEquals("two", server.dataFile(null, "m2.txt"));
        // The empty file is never uploaded.
        assertNull(server.dataFile(null, "empty.txt"));
        // Only the two non-empty files join the first data source of the knowledge base.
        assertEquals(2, server.knowledgeBase(kb).getJsonArray("datasources").getJsonObject(0).getJsonObject("fileConfig")
                .getJsonArray("files").size());
    }

    @Test
    void errorsOfTheServerBecomeTheirMessages() throws Exception {
        // The first create of dup.csv in the personal space succeeds, so the second create of the
        // same name fails with the server's duplicate error.
        final String local = file("dup.csv", "d");
        run(props("configuration.fileNameCreate", "dup.csv", "configuration.localFile", local));
        assertEquals("A data file named 'dup.csv' already exists.", assertThrows(ComponentException.class,
                () -> run(props("configuration.fileNameCreate", "dup.csv", "configuration.localFile", local))).getMessage());
        // Deleting a name that the personal space does not hold fails with the name in the
        // message.
        assertEquals("No data file named 'gone.csv' in the personal space.", assertThrows(ComponentException.class,
                () -> run(props("configuration.outputAction", "DELETE", "configuration.fileNameDelete", "gone.csv"))).getMessage());
        // The bad key replaces the default one from props, and the run fails before any file is
        // touched on the server.
        assertEquals("Authentication failed: check the API key.", assertThrows(ComponentException.class,
                () -> run(props("configuration.datastore.apiKey", "bad", "configuration.fileNameCreate", "k.csv",
                        "configuration.localFile", local))).getMessage());

        // a second indexation of the data source while the first still runs fails once the retries are spent
        server.setIndexingMillis(60_000);
        try {
            final String kb = server.createKnowledgeBase("busy");
            // This create starts an indexation that the stub keeps running for a minute.
            run(props("configuration.knowledgeBaseId", kb, "configuration.fileNameCreate", "i1.csv", "configuration.localFile", local));
            // i2.csv lands in the same data source as i1.csv, because a knowledge base reuses the
            // first data source of the connection that lacks the file and holds fewer than 100
            // files. With one retry and zero delay, the run gives up at once.
            final ComponentException busy = assertThrows(ComponentException.class, () -> run(props("configuration.knowledgeBaseId", kb,
                    "configuration.fileNameCreate", "i2.csv", "configuration.localFile", local, "configuration.indexationNumberOfRetries", "1")));
            assertTrue(busy.getMessage().endsWith("is still being indexed."), busy.getMessage());
        } finally {
            // Restores instant indexing so later tests never wait.
            server.setIndexingMillis(0);
        }
    }

    @Test
    void healthCheckTellsAWrongKey() {
        // The health check reads its datastore under the qlikDataStore prefix, not under the
        // configuration.datastore prefix that the output uses.
        final HealthCheckStatus ok = (HealthCheckStatus) host.action("Qlik", "healthcheck", "HEALTH_CHECK",
                Map.of("qlikDataStore.host", base, "qlikDataStore.apiKey", KEY), null);
        assertEquals(HealthCheckStatus.Status.OK, ok.getStatus());
        final HealthCheckStatus ko = (HealthCheckStatus) host.action("Qlik", "healthcheck", "HEALTH_CHECK",
                Map.of("qlikDataStore.host", base, "qlikDataStore.apiKey", "bad"), null);
        // A wrong key is reported in the status comment, with the same message the output throws.
        assertEquals("Authentication failed: check the API key.", ko.getComment());
    }

    @Test
    void suggestionsFollowEveryPage() {
        final List<String> spaces = List.of(server.createSpace("s1"), server.createSpace("s2"), server.createSpace("s3"));
        // The suggestions read the datastore under the datastore prefix. containsAll is used
        // because spaces created by other tests are listed too.
        final SuggestionValues values = (SuggestionValues) host.action("Qlik", "suggestions", "SPACE",
                Map.of("datastore.host", base, "datastore.apiKey", KEY), null);
        assertTrue(values.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList()).containsAll(spaces));
        final String kb = server.createKnowledgeBase("suggested");
        // Each knowledge base suggestion carries the id as its id and the name as its label.
        assertTrue(((SuggestionValues) host.action("Qlik", "suggestions", "KNOWLEDGE_BASE",
                Map.of("datastore.host", base, "datastore.apiKey", KEY), null)).getItems().stream()
                        .anyMatch(i -> i.getId().equals(kb) && i.getLabel().equals("suggested")));
    }

    @Test
    void migrationMovesTheV1NameAndIdToTheActionFields() {
        // Migrating from version 1 with DELETE copies the generic name, id and specifyId fields
        // into their Delete-suffixed fields.
        final Map<String, String> migrated = host.migrate("Qlik/Output", 1, Map.of("configuration.outputAction", "DELETE",
                "configuration.fileName", "old.csv", "configuration.fileId", "f1", "configuration.specifyId", "true"));
        assertEquals("old.csv", migrated.get("configuration.fileNameDelete"));
        assertEquals("f1", migrated.get("configuration.fileIdDelete"));
        assertEquals("true", migrated.get("configuration.specifyIdDelete"));
        // The old fileName key is kept alongside the new one.
        assertNotNull(migrated.get("configuration.fileName"));
    }
}
