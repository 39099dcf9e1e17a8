/*
 * Runs the output bulk exec, output bulk and bulk exec components through ComponentJob against a
 * driver reached with jdbc:snowflake URLs, whose staged files live under a temporary directory.
 * The tables are created once before the tests. Each test builds its settings with connection(),
 * runs a job, then checks counters, rejects, table contents and the stage listing through sql().
 * SCHEMA, ROWS, connection() and sql() are also used by the S3 test of this package.
 */
package org.talend.components.snowflake.ee.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.components.api.runner.ComponentJob;
import org.talend.components.snowflake.ee.tsnowflakebulkexec.TSnowflakeBulkExecDefinition;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.TSnowflakeOutputBulkDefinition;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec.TSnowflakeOutputBulkExecDefinition;

/** Runs the three bulk components from the start as a job would, against the Snowflake stand-in driver. */
class SnowflakeBulkJobsTest {

    /**
     * Record schema: ID is an int key, NAME and AMOUNT are nullable strings, so AMOUNT reaches the
     * table as text and the table decides whether it is a number.
     */
    static final String SCHEMA = "{\"type\":\"record\",\"name\":\"row\",\"fields\":[{\"name\":\"ID\",\"type\":\"int\",\"isKey\":\"true\"},"
            + "{\"name\":\"NAME\",\"type\":[\"null\",\"string\"]},{\"name\":\"AMOUNT\",\"type\":[\"null\",\"string\"]}]}";

    /** Three rows; the target table takes no "abc" as AMOUNT, so the second is rejected. */
    static final String ROWS = "[{\"ID\":1,\"NAME\":\"a\",\"AMOUNT\":\"1.5\"},{\"ID\":2,\"NAME\":\"b\",\"AMOUNT\":\"abc\"},"
            + "{\"ID\":3,\"NAME\":\"\",\"AMOUNT\":\"3\"}]";

    /**
     * Static, so one directory serves every test of the class; each test uses its own stage folder
     * (obe, kept, ob, be), which keeps their files apart.
     */
    @TempDir
    static Path stage;

    private final ComponentJob job = new ComponentJob();

    @BeforeAll
    static void tables() throws Exception {
        // ITEMS starts with ids 1 and 2 so that the upsert test can show one updated row and one
        // untouched row.
        sql("create table \"PUBLIC\".\"ORDERS\" (\"ID\" NUMBER(38,0), \"NAME\" VARCHAR, \"AMOUNT\" NUMBER(10,2))");
        sql("create table \"PUBLIC\".\"ITEMS\" (\"ID\" NUMBER(38,0), \"NAME\" VARCHAR, \"AMOUNT\" NUMBER(10,2))");
        sql("insert into \"PUBLIC\".\"ITEMS\" values (1, 'old', 1), (2, 'kept', 2)");
    }

    /**
     * Settings in the connection.* shape the exec components take; the stageDir parameter makes
     * the job's connection use the same stage directory as sql().
     */
    static Map<String, String> connection(final String account) {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("connection.account", account);
        settings.put("connection.userId", "loader");
        settings.put("connection.password", "secret");
        settings.put("connection.db", "DB");
        settings.put("connection.schemaName", "PUBLIC");
        settings.put("connection.jdbcParameters", "stageDir=" + stage);
        return settings;
    }

    static List<List<Object>> sql(final String sql) throws Exception {
        return sql("", sql);
    }

    /**
     * Opens a new connection for each call, and params is appended raw to the URL, so it must
     * start with &. A statement that returns no result set gives an empty list. Values become
     * strings with null kept, so rows compare directly with List.of of strings.
     */
    static List<List<Object>> sql(final String params, final String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(
                "jdbc:snowflake://acct.snowflakecomputing.com/?db=DB&schema=PUBLIC&stageDir=" + stage + params);
                Statement s = c.createStatement()) {
            List<List<Object>> rows = new ArrayList<>();
            if (s.execute(sql)) {
                ResultSet rs = s.getResultSet();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getObject(i) == null ? null : rs.getObject(i).toString());
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    @Test
    void outputBulkExecThroughInternalStage() throws Exception {
        Map<String, String> settings = connection("acct");
        settings.put("table.tableName", "orders");
        settings.put("table.main.schema", SCHEMA);
        settings.put("storageProperties.storage", "INTERNAL");
        settings.put("storageProperties.internalConnection.stageFolder", "obe");
        Map<String, Object> out = job.run(new TSnowflakeOutputBulkExecDefinition(), settings,
                ComponentJob.readRows(new StringReader(ROWS)));
        System.out.println(out);
        assertEquals(3, out.get("NB_LINE"));
        assertEquals(2, out.get("NB_SUCCESS"));
        List<?> rejects = (List<?>) out.get(ComponentJob.REJECT);
        assertEquals(1, rejects.size());
        // Only the second row fails, because 'abc' is no number for the NUMBER(10,2) column; IDs 1
        // and 3 load with AMOUNT at scale 2.
        assertEquals("Numeric value 'abc' is not recognized", ((Map<?, ?>) rejects.get(0)).get("errorMessage"));
        assertEquals(List.of(List.of("1", "a", "1.50"), List.of("3", "", "3.00")),
                sql("select * from \"ORDERS\" order by \"ID\""));
        assertTrue(sql("list '@~/obe/'").isEmpty(), "staged files are removed after the load");
    }

    @Test
    void secondStartLoadsIntoTheTableOfTheFirst() throws Exception {
        // The h2File parameter is given to the job's connection and to the test's queries alike,
        // so both open the same database named by it.
        String file = "&h2File=" + stage.resolve("db");
        Map<String, String> settings = connection("acct");
        settings.put("connection.jdbcParameters", "stageDir=" + stage + file);
        settings.put("table.tableName", "KEPT");
        settings.put("table.main.schema", SCHEMA);
        settings.put("tableAction", "CREATE");
        settings.put("storageProperties.storage", "INTERNAL");
        settings.put("storageProperties.internalConnection.stageFolder", "kept");
        // CREATE makes KEPT from SCHEMA; the ids expected below show that all three rows land in
        // it, the one with AMOUNT "abc" included.
        job.run(new TSnowflakeOutputBulkExecDefinition(), settings, ComponentJob.readRows(new StringReader(ROWS)));
        sql(file, "shutdown"); // the first start ends: its database is closed
        // NONE leaves the table as it is found, so the second run only adds ID 4 to what the first
        // run left.
        settings.put("tableAction", "NONE");
        job.run(new TSnowflakeOutputBulkExecDefinition(), settings,
                ComponentJob.readRows(new StringReader("[{\"ID\":4,\"NAME\":\"d\",\"AMOUNT\":\"4\"}]")));
        assertEquals(List.of(List.of("1"), List.of("2"), List.of("3"), List.of("4")),
                sql(file, "select \"ID\" from \"KEPT\" order by \"ID\""));
    }

    @Test
    void outputBulkStagesGzipCsv() throws Exception {
        Map<String, String> settings = new LinkedHashMap<>();
        // The output bulk component takes its connection under snowflakeConnectionProperties.* and
        // its schema under schema.schema, so the keys are renamed here.
        connection("acct").forEach((k, v) -> settings.put(k.replace("connection.", "snowflakeConnectionProperties."), v));
        settings.put("schema.schema", SCHEMA);
        settings.put("storageProperties.storage", "INTERNAL");
        settings.put("storageProperties.internalConnection.stageFolder", "ob");
        Map<String, Object> out = job.run(new TSnowflakeOutputBulkDefinition(), settings, ComponentJob.readRows(new StringReader(ROWS)));
        assertEquals(3, out.get("NB_LINE"));
        List<List<Object>> staged = sql("list '@~/ob/'");
        assertEquals(1, staged.size());
        // The first column of a list row is the staged file's path, which is resolved against the
        // stage directory to read the file.
        Path file = stage.resolve(String.valueOf(staged.get(0).get(0)));
        try (java.io.InputStream in = new java.util.zip.GZIPInputStream(java.nio.file.Files.newInputStream(file))) {
            // The file is gzip CSV with no header and \n line ends. Values are written as given
            // (1.5, abc), and the empty NAME is written as a quoted "".
            assertEquals("1,a,1.5\n2,b,abc\n3,\"\",3\n", new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Test
    void bulkExecUpsertsStagedFiles() throws Exception {
        Path csv = stage.resolve("items.csv.gz");
        try (java.io.OutputStream gz = new java.util.zip.GZIPOutputStream(java.nio.file.Files.newOutputStream(csv))) {
            // Row 1 updates an existing id, row 4 has an AMOUNT that is no number, and row 5 is
            // new.
            gz.write("1,new,10\n4,bad,abc\n5,added,5\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // PUT uploads the already compressed file into the be folder of the user stage, where the
        // bulk exec reads it.
        sql("PUT 'file://" + csv + "' '@~/be/' SOURCE_COMPRESSION=gzip");
        Map<String, String> settings = connection("acct");
        settings.put("table.tableName", "ITEMS");
        settings.put("table.main.schema", SCHEMA);
        settings.put("outputAction", "UPSERT");
        settings.put("storageProperties.storage", "INTERNAL");
        settings.put("storageProperties.internalConnection.stageFolder", "be");
        // There are no input rows: the bulk exec only loads what is already staged.
        Map<String, Object> out = job.run(new TSnowflakeBulkExecDefinition(), settings, List.of());
        assertEquals(3, out.get("NB_LINE"));
        assertEquals(2, out.get("NB_SUCCESS"));
        assertEquals(1, out.get("NB_REJECT"));
        // ID 1 takes the new values, ID 2 stays as inserted in tables(), ID 4 is rejected and ID 5
        // is added; NB_LINE counts the three staged rows.
        assertEquals(List.of(List.of("1", "new", "10.00"), List.of("2", "kept", "2.00"), List.of("5", "added", "5.00")),
                sql("select * from \"ITEMS\" order by \"ID\""));
        assertTrue(sql("list '@~/be/'").isEmpty());
    }
}
