package org.talend.components.jdbc.ee.sqldwh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.runtime.host.Host;

import servers.adls.AdlsServer;

/**
 * Synapse bulk load through ADLS Gen2: the workers stage CSV parts on the ADLS stand-in, the driver step runs the
 * external-table statements on the Synapse stand-in driver (an in-JVM database that reads the staged parts).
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
        props.put("configuration.sqldwhExtendedConfig.adlsGen2Connection.sharedKey", Base64.getEncoder().encodeToString("key".getBytes()));
        props.put("configuration.sqldwhExtendedConfig.adlsGen2Connection.endpointSuffix", adlsUrl);
        props.put("configuration.sqldwhExtendedConfig.fileSystem", "fs");
        props.put("configuration.sqldwhExtendedConfig.fileFormat.FIELD_TERMINATOR", "|");
        props.put("configuration.sqldwhExtendedConfig.fileFormat.STRING_DELIMITER", "\"");
        host.run("Jdbc/OutputExtended", props, host.records(new StringReader(
                "[{\"id\":1,\"name\":\"ann\",\"ok\":true},{\"id\":2,\"name\":\"bob\",\"ok\":false}]")));
        final List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("select [id], [name], [ok] from [facts] order by [id]")) {
            while (r.next()) {
                rows.add(r.getLong(1) + ":" + r.getString(2) + ":" + r.getBoolean(3));
            }
        }
        assertEquals(List.of("1:ann:true", "2:bob:false"), rows);
    }
}
