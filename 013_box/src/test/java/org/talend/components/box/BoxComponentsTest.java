/*
 * Runs each Box component, Put, List, Get, Copy and Delete, and the datastore's UI actions through
 * the component host against a local BoxServer started once for the class. The server knows one
 * developer token and one client ID and secret, which job and the client-credentials test send.
 * Tests use separate top-level folders so they don't clash, and they check results by asking the
 * server for IDs and contents by path. Local files live in a fresh temporary directory for each
 * test.
 */
package org.talend.components.box;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.box.sdk.BoxAPIException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.asyncvalidation.ValidationResult;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.runtime.host.Host;

import servers.box.BoxServer;

class BoxComponentsTest {

    private static BoxServer server;

    private static String url;

    private static Host host;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        server = new BoxServer("dev-token").client("app", "secret");
        url = server.start();
        server.trustedByThisJvm();
        host = new Host();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Builds run options from key and value arguments given in pairs, each key prefixed with
     * configuration., so job("remotePath", "put") sets configuration.remotePath=put; an odd count
     * fails on keyValues[i + 1]. The datastore always gets the token and both URLs of the local
     * server.
     */
    private static Map<String, String> job(final String... keyValues) {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.datastore.accessToken", "dev-token");
        props.put("configuration.datastore.apiUrl", url);
        props.put("configuration.datastore.uploadUrl", url);
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put("configuration." + keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void putUploadsIntoNewFoldersThenAddsAVersion() throws Exception {
        final Path local = Files.write(dir.resolve("report.csv"), bytes("a;b\n1;2\n"));
        // remotePath names folders that don't exist yet; the run creates put, 2024 and q1, and the
        // file keeps its local name report.csv.
        host.run("Box/Put", job("localPath", local.toString(), "remotePath", "put/2024/q1"), List.of());
        final String id = server.idOf("put/2024/q1/report.csv");
        assertArrayEquals(bytes("a;b\n1;2\n"), server.content(id));

        Files.write(local, bytes("a;b\n3;4\n"));
        // The second upload addresses the q1 folder by ID; the same file ID with the new content
        // shows that a new version was added rather than a second file.
        host.run("Box/Put", job("localPath", local.toString(), "enableModeGetById", "true", "itemId", server.idOf("put/2024/q1")),
                List.of());
        assertEquals(id, server.idOf("put/2024/q1/report.csv"));
        assertArrayEquals(bytes("a;b\n3;4\n"), server.content(id));

        final ComponentException missing = assertThrows(ComponentException.class,
                () -> host.run("Box/Put", job("localPath", dir.resolve("none.csv").toString(), "remotePath", "put"), List.of()));
        // A local file that doesn't exist counts as a USER error.
        assertEquals(ComponentException.ErrorOrigin.USER, missing.getErrorOrigin());
    }

    @Test
    void listGivesTheItemsOfAFolderAndOfItsSubFolders() {
        final String root = server.createFolder("0", "list");
        final String sub = server.createFolder(root, "sub");
        server.createFile(root, "a.txt", bytes("12345"));
        server.createFile(sub, "b.txt", bytes("1"));

        // Expected order: the sub folder, then its content, then the root's files. Paths are
        // relative to the listed folder even though remotePath has slashes at both ends.
        final List<Object> all = host.run("Box/List", job("remotePath", "/list/", "recursive", "true"), List.of()).get(Host.DEFAULT_BRANCH);
        assertEquals(List.of("sub:folder:1", "sub/b.txt:file:1", "a.txt:file:5"), all.stream().map(Record.class::cast)
                .map(r -> r.getString("path") + ":" + r.getString("type") + ":" + r.getLong("size")).collect(Collectors.toList()));
        assertEquals(sub, ((Record) all.get(0)).getString("id"));
        assertNotNull(((Record) all.get(0)).getDateTime("modifiedAt"));

        // Without recursive, the listing by ID stops at the two direct children, sub and a.txt.
        assertEquals(2, host.run("Box/List", job("enableModeGetById", "true", "itemId", root), List.of()).get(Host.DEFAULT_BRANCH).size());
        assertThrows(ComponentException.class, () -> host.run("Box/List", job("remotePath", "list/none"), List.of()));
    }

    @Test
    void getDownloadsAFileByPathOrById() throws Exception {
        // Bytes including 255 and a CR LF pair check that the download is written unchanged.
        final String id = server.createFile(server.createFolder("0", "get"), "data.bin", new byte[] { 0, 1, 2, (byte) 255, 13, 10 });
        final Path byPath = dir.resolve("by-path.bin");
        host.run("Box/Get", job("remotePath", "get/data.bin", "localPath", byPath.toString()), List.of());
        assertArrayEquals(server.content(id), Files.readAllBytes(byPath));

        final Path byId = dir.resolve("by-id.bin");
        host.run("Box/Get", job("enableModeGetById", "true", "itemId", id, "localPath", byId.toString()), List.of());
        assertArrayEquals(server.content(id), Files.readAllBytes(byId));

        final ComponentException missing = assertThrows(ComponentException.class,
                () -> host.run("Box/Get", job("remotePath", "get/none.bin", "localPath", byPath.toString()), List.of()));
        assertEquals("The file 'get/none.bin' does not exist.", missing.getMessage());

        // A local folder that doesn't exist is a BACKEND error, unlike the USER error for a
        // missing upload source.
        final ComponentException unwritable = assertThrows(ComponentException.class, () -> host.run("Box/Get",
                job("remotePath", "get/data.bin", "localPath", dir.resolve("no-such-folder/data.bin").toString()), List.of()));
        assertEquals(ComponentException.ErrorOrigin.BACKEND, unwritable.getErrorOrigin());
    }

    @Test
    void copyAndMoveFilesAndFolders() {
        final String src = server.createFolder("0", "copy");
        final String file = server.createFile(src, "f.txt", bytes("x"));
        server.createFile(server.createFolder(src, "deep"), "g.txt", bytes("y"));

        // Copying with rename puts f2.txt into copied/here, which is created on the way, and the
        // source f.txt stays.
        host.run("Box/Copy", job("actionType", "COPY_FILE", "remotePath", "copy/f.txt", "destinationFolder", "copied/here", "rename", "true",
                "newName", "f2.txt"), List.of());
        assertArrayEquals(bytes("x"), server.content(server.idOf("copied/here/f2.txt")));
        assertNotNull(server.idOf("copy/f.txt"));

        // Moving by ID without rename keeps the name f.txt and removes the file from its source
        // folder.
        host.run("Box/Copy", job("actionType", "MOVE_FILE", "enableModeGetById", "true", "itemId", file, "destinationFolder", "copied"),
                List.of());
        assertNull(server.idOf("copy/f.txt"));
        assertNotNull(server.idOf("copied/f.txt"));

        // Moving a folder takes its whole tree: copy lands inside copied with deep/g.txt under it.
        host.run("Box/Copy", job("actionType", "MOVE_FOLDER", "remotePath", "copy", "destinationFolder", "copied"), List.of());
        assertNull(server.idOf("copy"));
        assertArrayEquals(bytes("y"), server.content(server.idOf("copied/copy/deep/g.txt")));

        final ComponentException missing = assertThrows(ComponentException.class, () -> host
                .run("Box/Copy", job("actionType", "COPY_FILE", "remotePath", "copy/none.txt", "destinationFolder", "copied"), List.of()));
        assertEquals("The file 'copy/none.txt' to copy does not exist.", missing.getMessage());
    }

    @Test
    void deleteTakesAFileBeforeAFolderOfTheSameName() {
        // Folder same, holding inner.txt, and a file named same sit in one parent, so del/same
        // names both.
        final String parent = server.createFolder("0", "del");
        server.createFile(server.createFolder(parent, "same"), "inner.txt", bytes("z"));
        server.createFile(parent, "same", bytes("file"));

        // The first delete takes the file and leaves the folder; the second takes the folder with
        // its content.
        host.run("Box/Delete", job("remotePath", "del/same"), List.of());
        assertEquals("folder", typeOf("del/same"));
        host.run("Box/Delete", job("remotePath", "del/same"), List.of());
        assertNull(server.idOf("del/same"));

        final ComponentException gone = assertThrows(ComponentException.class,
                () -> host.run("Box/Delete", job("remotePath", "del/same"), List.of()));
        assertEquals("The folder 'del/same' does not exist.", gone.getMessage());
        // A path of only / names no item and is refused.
        assertEquals("Specify a Box path.", assertThrows(ComponentException.class,
                () -> host.run("Box/Delete", job("remotePath", "/"), List.of())).getMessage());
        // An unknown ID reaches the caller as the Box client's own exception with status 404, not
        // as a ComponentException.
        final BoxAPIException unknownId = assertThrows(BoxAPIException.class,
                () -> host.run("Box/Delete", job("enableModeGetById", "true", "itemType", "FOLDER", "itemId", "424242"), List.of()));
        assertEquals(404, unknownId.getResponseCode());

        // Deleting by folder ID removes del with everything below it.
        host.run("Box/Delete", job("enableModeGetById", "true", "itemType", "FOLDER", "itemId", parent), List.of());
        assertNull(server.idOf("del"));
    }

    private static String typeOf(final String path) {
        // Relies on the server giving no content for a folder's ID.
        return server.content(server.idOf(path)) == null ? "folder" : "file";
    }

    @Test
    void clientCredentialsSignInAndDatasetActions() {
        server.createFolder(server.createFolder("0", "ui"), "inner");
        // The datastore is passed directly to the actions, so keys start with datastore.; it signs
        // in with client ID, secret and enterprise ID instead of a token, and no upload URL is
        // set.
        final Map<String, String> ccg = Map.of("datastore.authenticationType", "CLIENT_CREDENTIALS", "datastore.clientId", "app",
                "datastore.clientSecret", "secret", "datastore.enterpriseId", "1", "datastore.apiUrl", url);
        final SuggestionValues ids = (SuggestionValues) host.action("Box", "suggestions", "ACTION_FETCH_FOLDER_IDS", ccg, null);
        // Each suggestion pairs a folder ID with its path from the root, here ui/inner.
        assertTrue(ids.getItems().contains(new SuggestionValues.Item(server.idOf("ui/inner"), "ui/inner")));

        final Map<String, String> wrongSecret = new HashMap<>(ccg);
        wrongSecret.put("datastore.clientSecret", "nope");
        // A wrong secret fails the sign-in with the Box client's exception.
        assertThrows(BoxAPIException.class, () -> host.action("Box", "suggestions", "ACTION_FETCH_FOLDERS", wrongSecret, null));

        // A space in a folder name is accepted, while a .. segment is refused.
        assertEquals(ValidationResult.Status.OK,
                ((ValidationResult) host.action("Box", "validation", "VALIDATION_FOLDER_NAME", Map.of("path", "a/b c"), null)).getStatus());
        assertEquals(ValidationResult.Status.KO,
                ((ValidationResult) host.action("Box", "validation", "VALIDATION_FOLDER_NAME", Map.of("path", "a/../b"), null)).getStatus());
    }
}
