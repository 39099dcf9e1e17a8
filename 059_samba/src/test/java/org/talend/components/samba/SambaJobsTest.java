/*
 * Runs each Samba component end to end against a real smbd through the component Host, and checks
 * results with a direct SMBJ session to the same share. The @BeforeAll step probes the port, then
 * opens the client and share and creates a run folder. The @AfterAll step deletes that folder
 * recursively and closes the client. Tests seed remote files with write and verify them with read.
 * config builds component settings for a remote path with optional overrides, and connection
 * builds the object used when the helper and service are called directly.
 */
package org.talend.components.samba;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.components.samba.common.SambaConnection;
import org.talend.components.samba.service.SambaConnectionHelper;
import org.talend.components.samba.service.SambaService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.connection.CloseConnectionObject;
import org.talend.sdk.component.runtime.host.Host;
import org.talend.sdk.component.runtime.record.RecordBuilderFactoryImpl;

/**
 * Every job against Debian's smbd, started by src/test/samba/start-samba.sh (share "test" on 127.0.0.1:4455).
 * Skipped only when smbd is not reachable and the CI variable is not set.
 */
class SambaJobsTest {

    /**
     * Each setting can be overridden by an environment variable; otherwise the local script's
     * defaults apply.
     */
    private static final String HOST_NAME = env("SAMBA_HOST", "127.0.0.1");

    private static final int PORT = Integer.parseInt(env("SAMBA_PORT", "4455"));

    private static final String USER = env("SAMBA_USER", "smbtest");

    private static final String PASSWORD = env("SAMBA_PASSWORD", "smbtest-pass");

    private static final String SHARE = env("SAMBA_SHARE", "test");

    /** A folder of its own on the share for each run. */
    private static final String DIR = "run-" + System.currentTimeMillis();

    /**
     * One Host serves every test in the class.
     */
    private static final Host HOST = new Host();

    /**
     * Stays null when the probe aborts setup; clean relies on that.
     */
    private static SMBClient client;

    private static DiskShare share;

    @TempDir
    Path local;

    private static String env(final String name, final String value) {
        final String set = System.getenv(name);
        // An empty variable counts as unset.
        return set == null || set.isEmpty() ? value : set;
    }

    @BeforeAll
    static void connect() throws IOException {
        try (Socket socket = new Socket()) {
            // A quick TCP probe with a 2000 ms timeout, so an absent server is detected before any
            // SMB handshake.
            socket.connect(new InetSocketAddress(HOST_NAME, PORT), 2000);
        } catch (final IOException e) {
            // Without CI the failed assumption skips the class. With CI set the assumption holds
            // and the next line fails the run.
            assumeTrue(System.getenv("CI") != null, "smbd is not reachable on " + HOST_NAME + ":" + PORT
                    + "; start it with 059_samba/src/test/samba/start-samba.sh");
            fail("CI is set but smbd is not reachable on " + HOST_NAME + ":" + PORT, e);
        }
        client = new SMBClient();
        share = (DiskShare) client.connect(HOST_NAME, PORT)
                .authenticate(new AuthenticationContext(USER, PASSWORD.toCharArray(), ""))
                .connectShare(SHARE);
        // Every test writes under this folder, so a single recursive delete cleans up afterwards.
        share.mkdir(DIR);
    }

    @AfterAll
    static void clean() {
        // @AfterAll also runs after an aborted @BeforeAll, so a missing share must not be used
        // here.
        if (share != null) {
            // true removes the folder together with everything in it.
            share.rmdir(DIR, true);
            client.close();
        }
    }

    private static Map<String, String> config(final String remoteFile, final String... extra) {
        final Map<String, String> config = new HashMap<>();
        config.put("configuration.dataset.connection.host", HOST_NAME);
        config.put("configuration.dataset.connection.port", String.valueOf(PORT));
        config.put("configuration.dataset.connection.username", USER);
        config.put("configuration.dataset.connection.password", PASSWORD);
        config.put("configuration.dataset.shareDir", SHARE);
        config.put("configuration.dataset.remoteFile", remoteFile);
        // Extra arguments are key/value pairs and override the defaults above.
        for (int i = 0; i < extra.length; i += 2) {
            config.put(extra[i], extra[i + 1]);
        }
        return config;
    }

    private static SambaConnection connection() {
        final SambaConnection connection = new SambaConnection();
        connection.setHost(HOST_NAME);
        connection.setPort(PORT);
        connection.setUsername(USER);
        connection.setPassword(PASSWORD);
        return connection;
    }

    private static void write(final String path, final String text) throws IOException {
        // FILE_OVERWRITE_IF creates the file or truncates an existing one, so a rewrite never
        // leaves old trailing bytes.
        try (File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OVERWRITE_IF, null); OutputStream out = file.getOutputStream()) {
            out.write(text.getBytes(UTF_8));
        }
    }

    private static String read(final String path) throws IOException {
        // FILE_OPEN fails if the file does not exist.
        try (File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN, null); InputStream in = file.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /**
     * Reads the current times and writes them back unchanged, so only the attribute bits change.
     */
    private static void attributes(final String path, final long attributes) {
        final FileBasicInformation times = share.getFileInformation(path).getBasicInformation();
        share.setFileInformation(path, new FileBasicInformation(times.getCreationTime(), times.getLastAccessTime(),
                times.getLastWriteTime(), times.getChangeTime(), attributes));
    }

    private static List<String> json(final List<Object> records) {
        return records.stream().map(Host::toJson).collect(Collectors.toList());
    }

    @Test
    void inputReadsJsonAndCsvFiles() throws IOException {
        write(DIR + "/people.json", "[{\"id\":1,\"name\":\"ann\"},{\"id\":2,\"name\":\"bob\"}]");
        write(DIR + "/people.csv", "id;name\n1;ann\n2;\"bob; jr\"\n");

        // JSON numbers come back as doubles (1 becomes 1.0), while CSV values stay strings and a
        // quoted separator stays inside its field.
        assertEquals(List.of("{\"id\":1.0,\"name\":\"ann\"}", "{\"id\":2.0,\"name\":\"bob\"}"),
                json(HOST.run("Samba/Input", config(DIR + "/people.json"), List.of()).get("__default__")));
        assertEquals(List.of("{\"id\":\"1\",\"name\":\"ann\"}", "{\"id\":\"2\",\"name\":\"bob; jr\"}"),
                json(HOST.run("Samba/Input", config(DIR + "/people.csv", "configuration.fileType", "CSV",
                        "configuration.csvConfiguration.fieldSeparator", ";"), List.of()).get("__default__")));
        // A missing remote file surfaces as the SMB library's own exception.
        assertThrows(SMBApiException.class, () -> HOST.run("Samba/Input", config(DIR + "/missing.json"), List.of()));
    }

    @Test
    void inputThroughTheRunsReferenceConnection() throws IOException {
        write(DIR + "/shared.json", "[{\"id\":1,\"name\":\"ann\"}]");
        final Map<String, String> config = new HashMap<>();
        config(DIR + "/shared.json")
                .forEach((k, v) -> config.put(k.replace("configuration.dataset.connection.", "$connection.configuration."), v));
        assertEquals(List.of("{\"id\":1.0,\"name\":\"ann\"}"), json(HOST.run("Samba/Input", config, List.of()).get("__default__")));
    }

    @Test
    void outputWritesCsvIntoNewFoldersAndJsonAtTheShareRoot() throws IOException {
        final List<Record> input = HOST.records(new StringReader("[{\"id\":1,\"name\":\"ann\"},{\"id\":2,\"name\":\"bob, jr\"}]"));
        // The "out/deep" folders do not exist yet, so the output must create them.
        HOST.run("Samba/Output", config(DIR + "/out/deep/people.csv", "configuration.fileType", "CSV"), input);
        // The CSV output uses comma separators and CRLF line ends, and quotes the value that
        // contains a comma.
        assertEquals("id,name\r\n1,ann\r\n2,\"bob, jr\"\r\n", read(DIR + "/out/deep/people.csv"));

        // a file at the root: its parent is the share itself, which already exists
        final String root = DIR + ".json";
        try {
            HOST.run("Samba/Output", config(root), input);
            assertEquals(List.of("{\"id\":1.0,\"name\":\"ann\"}", "{\"id\":2.0,\"name\":\"bob, jr\"}"),
                    json(HOST.run("Samba/Input", config(root), List.of()).get("__default__")));
        } finally {
            // Removed here because the cleanup of the run folder would miss it.
            share.rm(root);
        }
    }

    @Test
    void getCopiesAndTruncatesTheLocalFileAndFailsOnAMissingPath() throws IOException {
        write(DIR + "/get.txt", "remote");
        // Both parent folders are new, so Get must create them.
        final Path target = local.resolve("new/dir/get.txt");
        HOST.run("Samba/Get", config(DIR + "/get.txt", "configuration.localFile", target.toString()), List.of());
        assertEquals("remote", Files.readString(target));

        // A longer local text followed by a shorter download proves that the local file is
        // truncated, not just overwritten from the start.
        Files.writeString(target, "a much longer local text");
        HOST.run("Samba/Get", config(DIR + "/get.txt", "configuration.localFile", target.toString()), List.of());
        assertEquals("remote", Files.readString(target));

        final Path missing = local.resolve("other/missing.txt");
        assertThrows(SMBApiException.class, () -> HOST.run("Samba/Get",
                config(DIR + "/no/such/file.txt", "configuration.localFile", missing.toString()), List.of()));
        // A failed Get leaves no local folders behind.
        assertFalse(Files.exists(missing.getParent()));
    }

    @Test
    void putUploadsIntoNewFoldersAndReplacesTheRemoteFile() throws IOException {
        final Path source = Files.writeString(local.resolve("put.txt"), "a long first upload");
        final Map<String, String> config = config(DIR + "/up/a/b/put.txt", "configuration.localFile", source.toString());
        HOST.run("Samba/Put", config, List.of());
        assertEquals("a long first upload", read(DIR + "/up/a/b/put.txt"));

        // A shorter second upload proves the remote file is replaced, not partly overwritten.
        Files.writeString(source, "second");
        HOST.run("Samba/Put", config, List.of());
        assertEquals("second", read(DIR + "/up/a/b/put.txt"));
    }

    @Test
    void healthCheckAndSchemaActions() {
        final Map<String, String> config = new HashMap<>();
        // The health check reads the connection fields directly under "configuration.".
        config(DIR).forEach((k, v) -> config.put(k.replace("configuration.dataset.connection.", "configuration."), v));
        final HealthCheckStatus ok = (HealthCheckStatus) HOST.action("Samba", "healthcheck", "ACTION_HEALTH_CHECK", config, null);
        assertEquals(HealthCheckStatus.Status.OK, ok.getStatus(), ok.getComment());
        assertEquals("Connection to the SMB server succeeded.", ok.getComment());

        config.put("configuration.password", "wrong");
        final HealthCheckStatus ko = (HealthCheckStatus) HOST.action("Samba", "healthcheck", "ACTION_HEALTH_CHECK", config, null);
        assertEquals(HealthCheckStatus.Status.KO, ko.getStatus());

        // The schema action needs no configuration; its columns are fixed.
        final Schema schema = (Schema) HOST.action("Samba", "schema", "DISCOVER_SCHEMA", Map.of(), null);
        assertEquals("FileName,FileName_with_Path,Length,Change_Time,Creation_Time,Last_Access_Time,Last_Write_Time",
                schema.getEntries().stream().map(Schema.Entry::getName).collect(Collectors.joining(",")));
    }

    @Test
    void listFilesMatchesGlobsInSubFoldersAndDeleteRemovesFilesAndFolders() throws IOException {
        share.mkdir(DIR + "/list");
        share.mkdir(DIR + "/list/sub");
        write(DIR + "/list/a.csv", "1");
        write(DIR + "/list/b.txt", "22");
        write(DIR + "/list/sub/c.csv", "333");
        write(DIR + "/list/sub/d1.log", "4444");
        // a read-only folder (attributes DIRECTORY | READONLY) is still a folder to walk into
        attributes(DIR + "/list/sub", 0x11);
        try (SambaConnectionHelper helper = new SambaConnectionHelper(new SambaService())) {
            helper.getConnection(connection());
            // With both globs, b.txt is the only file left out: a.csv and c.csv match "*.csv",
            // d1.log matches "d?.[lx]og", and c.csv and d1.log are found in the read-only
            // subfolder.
            final List<Record> files = helper.listFiles(SHARE, DIR + "/list/", List.of("*.csv", "d?.[lx]og"), new ArrayList<>(),
                    true, true, new RecordBuilderFactoryImpl(null));
            // Sets plain DIRECTORY again before the folder is deleted below.
            attributes(DIR + "/list/sub", 0x10);
            // Sorted because listing order is not fixed; lengths are the byte counts written
            // above.
            assertEquals(List.of(DIR + "/list/a.csv=1", DIR + "/list/sub/c.csv=3", DIR + "/list/sub/d1.log=4"),
                    files.stream().map(r -> r.getString("FileName_with_Path") + "=" + r.getLong("Length")).sorted()
                            .collect(Collectors.toList()));

            helper.deleteFile(SHARE, DIR + "/list/b.txt", true);
            helper.deleteFile(SHARE, DIR + "/list/sub", true);
            // The "." and ".." entries are filtered out, leaving only the file that was not
            // deleted.
            assertEquals(List.of("a.csv"), share.list(DIR + "/list").stream().map(f -> f.getFileName())
                    .filter(n -> !n.startsWith(".")).collect(Collectors.toList()));
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void closeConnectionReleasesTheConnectionItIsHanded() {
        final SambaService service = new SambaService();
        // Each call yields its own helper, so closing one must not affect the other.
        final SambaConnectionHelper first = service.getConnection(connection());
        final SambaConnectionHelper second = service.getConnection(connection());
        final CloseConnectionObject closer = service.closeConnection();
        closer.setConnection(first);
        closer.close();
        // Once closed, the first helper can no longer list files.
        assertThrows(Exception.class, () -> first.listFiles(SHARE, DIR + "/", List.of("*"), new ArrayList<>(), false, false,
                new RecordBuilderFactoryImpl(null)));
        // The second helper still works, and release ends its connection.
        second.listFiles(SHARE, DIR + "/", List.of("*"), new ArrayList<>(), false, false, new RecordBuilderFactoryImpl(null));
        second.release(false);
    }
}
