package org.talend.components.jdbc.ee.sqldwh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.runtime.host.Host;

import com.microsoft.azure.storage.CloudStorageAccount;

import servers.adls.AdlsServer;

/**
 * Synapse bulk load through ADLS Gen2: the workers stage CSV parts on the ADLS stand-in, the driver step runs the
 * external-table statements on the Synapse stand-in driver (an in-JVM database that reads the staged parts). The same
 * through Azure Blob: Azurite on 127.0.0.1:10000 (.ci/start-azurite.sh) is the JDK's HTTP proxy, so the legacy storage
 * SDK's http://ACCOUNT.blob.core.windows.net requests reach it as they are, and Azurite takes the account from the host
 * name, as the Shared Key signature does. Skipped without Azurite, except under CI=true where it fails.
 */
class SynapseBulkLoadTest {

    private static AdlsServer adls;

    private static String adlsUrl;

    private final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        adls = new AdlsServer();
        adlsUrl = adls.start();
    }

    @AfterAll
    static void stop() {
        adls.stop();
    }

    @Test
    void stagesThenLoadsThroughAnExternalTable() throws Exception {
        final String url = "jdbc:sqlserver://127.0.0.1;databaseName=dwh;dfsEndpoint=" + adlsUrl;
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.outputConfig.dataset.connection.dbType", "SQLDWH");
        props.put("configuration.outputConfig.dataset.connection.jdbcUrl", url);
        props.put("configuration.outputConfig.dataset.tableName", "facts");
        props.put("configuration.outputConfig.actionOnData", "BULK_LOAD");
        props.put("configuration.outputConfig.createTableIfNotExists", "true");
        props.put("configuration.sqldwhExtendedConfig.storage", "StorageV2");
        props.put("configuration.sqldwhExtendedConfig.adlsGen2Connection.accountName", "acct");
        // Shared Key authentication expects a Base64 key, so the plain text is encoded here rather
        // than passed raw.
        props.put("configuration.sqldwhExtendedConfig.adlsGen2Connection.sharedKey", Base64.getEncoder().encodeToString("key".getBytes()));
        props.put("configuration.sqldwhExtendedConfig.adlsGen2Connection.endpointSuffix", adlsUrl);
        props.put("configuration.sqldwhExtendedConfig.fileSystem", "fs");
        props.put("configuration.sqldwhExtendedConfig.fileFormat.FIELD_TERMINATOR", "|");
        props.put("configuration.sqldwhExtendedConfig.fileFormat.STRING_DELIMITER", "\"");
        host.run("Jdbc/OutputExtended", props, host.records(new StringReader(
                "[{\"id\":1,\"name\":\"ann\",\"ok\":true},{\"id\":2,\"name\":\"bob\",\"ok\":false}]")));
        assertEquals(List.of("1:ann:true", "2:bob:false"), rows(url));
        // a later run that receives no record has nothing to load
        final Exception none = assertThrows(Exception.class, () -> host.run("Jdbc/OutputExtended", props, List.of()));
        assertTrue(String.valueOf(none.getMessage()).contains("No record received"), none.getMessage());
    }

    @Test
    void stagesInBlobThenLoadsThroughAnExternalTable() throws Exception {
        boolean up;
        // Opening and immediately closing a socket is enough to tell whether anything listens on
        // the Azurite port.
        try (Socket ignored = new Socket("127.0.0.1", 10000)) {
            up = true;
        } catch (IOException e) {
            up = false;
        }
        // The CI check comes before the assumption, so on CI a missing Azurite fails the test
        // instead of skipping it.
        if (!up && "true".equals(System.getenv("CI"))) {
            throw new IllegalStateException("Azurite is not running on 127.0.0.1:10000 (.ci/start-azurite.sh)");
        }
        Assumptions.assumeTrue(up, "Azurite is not running on 127.0.0.1:10000");
        final String account = "devstoreaccount1";
        // Azurite's published development key
        final String key = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
        // The container is created over the explicit path-style BlobEndpoint, before the proxy is
        // set. createIfNotExists lets reruns against the same Azurite succeed.
        CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=" + account + ";AccountKey=" + key
                + ";BlobEndpoint=http://127.0.0.1:10000/" + account).createCloudBlobClient().getContainerReference("synapse").createIfNotExists();
        // These properties apply to the whole JVM, so every plain HTTP request made while they are
        // set goes to Azurite. That is why the finally block clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "10000");
        try {
            // A separate database name and a blobEndpoint parameter replace the dfsEndpoint of the
            // ADLS test.
            final String url = "jdbc:sqlserver://127.0.0.1;databaseName=dwhblob;blobEndpoint=http://127.0.0.1:10000";
            final Map<String, String> props = new HashMap<>();
            props.put("configuration.outputConfig.dataset.connection.dbType", "SQLDWH");
            props.put("configuration.outputConfig.dataset.connection.jdbcUrl", url);
            props.put("configuration.outputConfig.dataset.tableName", "facts");
            props.put("configuration.outputConfig.actionOnData", "BULK_LOAD");
            props.put("configuration.outputConfig.createTableIfNotExists", "true");
            props.put("configuration.sqldwhExtendedConfig.storage", "BLOB");
            props.put("configuration.sqldwhExtendedConfig.azureStorageConnectionAccount.accountName", account);
            props.put("configuration.sqldwhExtendedConfig.azureStorageConnectionAccount.accountKey", key);
            props.put("configuration.sqldwhExtendedConfig.azureStorageConnectionAccount.protocol", "HTTP");
            props.put("configuration.sqldwhExtendedConfig.containerName", "synapse");
            props.put("configuration.sqldwhExtendedConfig.fileFormat.FIELD_TERMINATOR", "|");
            props.put("configuration.sqldwhExtendedConfig.fileFormat.STRING_DELIMITER", "\"");
            host.run("Jdbc/OutputExtended", props, host.records(new StringReader(
                    "[{\"id\":1,\"name\":\"ann\",\"ok\":true},{\"id\":2,\"name\":\"bob\",\"ok\":false}]")));
            assertEquals(List.of("1:ann:true", "2:bob:false"), rows(url));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Bracket-quoted identifiers follow SQL Server syntax, which the Synapse URL's driver is
     * given. Each row is rendered as id:name:ok for direct comparison with the expected list.
     */
    private static List<String> rows(final String url) throws Exception {
        final List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("select [id], [name], [ok] from [facts] order by [id]")) {
            while (r.next()) {
                rows.add(r.getLong(1) + ":" + r.getString(2) + ":" + r.getBoolean(3));
            }
        }
        return rows;
    }
}
