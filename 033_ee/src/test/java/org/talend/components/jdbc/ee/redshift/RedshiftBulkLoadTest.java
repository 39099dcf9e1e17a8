/*
 * Runs the Jdbc/OutputExtended component in bulk-load mode through the Host and checks both the
 * loaded table and the staging bucket afterwards. One S3Mock server and one S3 client are shared
 * by all tests. They are created in start before any test and shut down in stop after the last
 * one. Each test builds its flat option map with props, runs the component on records parsed from
 * inline JSON, and then reads the result back. It reads the table through DriverManager on the
 * same JDBC URL, or reads the bucket through the shared client.
 */
package org.talend.components.jdbc.ee.redshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.runtime.host.Host;

import com.adobe.testing.s3mock.S3MockApplication;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * Redshift bulk load through the host: the workers stage gzip files in S3 (S3Mock, in this JVM), the driver step runs
 * COPY on the Redshift stand-in driver (an in-JVM database that reads the staged files).
 */
class RedshiftBulkLoadTest {

    private static S3MockApplication server;

    private static String endpoint;

    private static AmazonS3 s3;

    private final Host host = new Host();

    @BeforeAll
    static void start() {
        final Map<String, Object> settings = new HashMap<>();
        // Port 0 lets S3Mock pick free ports, so the endpoint can only be built after start
        // returns, from getHttpPort.
        settings.put(S3MockApplication.PROP_HTTP_PORT, 0);
        settings.put(S3MockApplication.PROP_HTTPS_PORT, 0);
        settings.put(S3MockApplication.PROP_SILENT, true);
        server = S3MockApplication.start(settings);
        endpoint = "http://127.0.0.1:" + server.getHttpPort();
        // Path-style access puts the bucket name in the URL path rather than the host name, which
        // an IP endpoint needs. The static credentials are the same ones props hands to the
        // component.
        s3 = AmazonS3ClientBuilder.standard().withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1"))
                .withPathStyleAccessEnabled(true).withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("key", "secret")))
                .build();
        s3.createBucket("stage");
        // An empty object keyed "in/" stands for the upload directory. stagesThenCopies expects it
        // to be the only key left under that prefix once the load is done.
        s3.putObject("stage", "in/", "");
    }

    @AfterAll
    static void stop() {
        s3.shutdown();
        server.stop();
    }

    private static String jdbcUrl() {
        // The URL carries the S3Mock endpoint as a query parameter, so the driver reaches the same
        // in-JVM server the workers staged to.
        return "jdbc:redshift://127.0.0.1:5439/dev?s3endpoint=" + endpoint;
    }

    /**
     * The bucket is the only varying option, so missingBucket can point the same configuration at
     * a bucket that was never created. "/in" with its leading slash is the directory the test
     * expects to see as the "in/" key prefix.
     */
    private static Map<String, String> props(final String bucket) {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.outputConfig.dataset.connection.dbType", "Redshift");
        props.put("configuration.outputConfig.dataset.connection.jdbcUrl", jdbcUrl());
        props.put("configuration.outputConfig.dataset.tableName", "sales");
        props.put("configuration.outputConfig.actionOnData", "BULK_LOAD");
        props.put("configuration.outputConfig.createTableIfNotExists", "true");
        props.put("configuration.outputConfig.keys.keys[0]", "id");
        props.put("configuration.s3Connection.accessKey", "key");
        props.put("configuration.s3Connection.secretKey", "secret");
        props.put("configuration.s3Connection.endpoint", endpoint);
        props.put("configuration.s3Bucket", bucket);
        props.put("configuration.uploadDirectory", "/in");
        return props;
    }

    @Test
    void stagesThenCopies() throws SQLException {
        host.run("Jdbc/OutputExtended", props("stage"), host.records(new StringReader(
                "[{\"id\":1,\"name\":\"ann\",\"amount\":1.5,\"note\":\"a,b\"},{\"id\":2,\"name\":\"bob\",\"amount\":2.5,\"note\":null}]")));
        final List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(jdbcUrl()); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("select id, name, amount, note from sales order by id")) {
            while (r.next()) {
                // String concatenation turns a SQL NULL from getString into the text "null", which
                // is what the second expected row relies on.
                rows.add(r.getLong(1) + ":" + r.getString(2) + ":" + r.getDouble(3) + ":" + r.getString(4));
            }
        }
        // a value with a comma is written quoted, and without a CSV option COPY keeps the quotes
        assertEquals(List.of("1:ann:1.5:\"a,b\"", "2:bob:2.5:null"), rows);
        // the staged files are gone; the upload directory stays
        assertEquals(List.of("in/"), s3.listObjects("stage", "in/").getObjectSummaries().stream().map(o -> o.getKey()).toList());
    }

    @Test
    void missingBucket() {
        // "nobucket" is never created in start, so the run fails before any row can reach the
        // table.
        final IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> host.run("Jdbc/OutputExtended", props("nobucket"), host.records(new StringReader("[{\"id\":1}]"))));
        assertTrue(e.getMessage().contains("S3 bucket not found 'nobucket'"), e.getMessage());
    }
}
