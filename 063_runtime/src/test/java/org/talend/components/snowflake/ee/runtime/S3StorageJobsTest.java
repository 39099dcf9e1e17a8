/*
 * Runs the output bulk exec component with its stage in an S3 bucket served by an S3 mock server
 * inside this JVM, then checks the loaded table, the reject count and that the bucket folder ends
 * empty. Setup starts the mock, publishes its endpoint through the aws.endpointUrlS3 property,
 * creates the "stage" bucket with a test client and creates ORDERS_S3 through the SQL helper of
 * SnowflakeBulkJobsTest. stop undoes these steps.
 */
package org.talend.components.snowflake.ee.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.api.runner.ComponentJob;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulkexec.TSnowflakeOutputBulkExecDefinition;

import com.adobe.testing.s3mock.S3MockApplication;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/** The bulk load staged in S3: S3Mock in this JVM, reached through the AWS SDK's endpoint setting aws.endpointUrlS3. */
class S3StorageJobsTest {

    private static S3MockApplication server;

    private static S3Client s3;

    private static String endpoint;

    @BeforeAll
    static void start() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        // Port 0 lets the mock pick free ports; getHttpPort then gives the one actually bound.
        settings.put(S3MockApplication.PROP_HTTP_PORT, 0);
        settings.put(S3MockApplication.PROP_HTTPS_PORT, 0);
        settings.put(S3MockApplication.PROP_SILENT, true);
        server = S3MockApplication.start(settings);
        endpoint = "http://127.0.0.1:" + server.getHttpPort();
        System.setProperty("aws.endpointUrlS3", endpoint);
        s3 = S3Client.builder().endpointOverride(URI.create(endpoint)).region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret"))).build();
        s3.createBucket(b -> b.bucket("stage"));
        SnowflakeBulkJobsTest.sql("create table \"PUBLIC\".\"ORDERS_S3\" (\"ID\" NUMBER(38,0), \"NAME\" VARCHAR, \"AMOUNT\" NUMBER(10,2))");
    }

    @AfterAll
    static void stop() {
        System.clearProperty("aws.endpointUrlS3");
        s3.close();
        server.stop();
    }

    @Test
    void outputBulkExecThroughS3() throws Exception {
        Map<String, String> settings = SnowflakeBulkJobsTest.connection("acct");
        // The mock's endpoint is appended to the JDBC parameters after the stageDir parameter that
        // connection() put there, so the driver side is pointed at the same mock.
        settings.put("connection.jdbcParameters", settings.get("connection.jdbcParameters") + "&s3Endpoint=" + endpoint);
        settings.put("table.tableName", "ORDERS_S3");
        settings.put("table.main.schema", SnowflakeBulkJobsTest.SCHEMA);
        settings.put("storageProperties.storage", "S3");
        settings.put("storageProperties.s3Connection.accessKey", "key");
        settings.put("storageProperties.s3Connection.secretKey", "secret");
        settings.put("storageProperties.s3Connection.bucket", "stage");
        settings.put("storageProperties.s3Connection.folder", "orders");
        Map<String, Object> out = new ComponentJob().run(new TSnowflakeOutputBulkExecDefinition(), settings,
                ComponentJob.readRows(new StringReader(SnowflakeBulkJobsTest.ROWS)));
        // Of the three rows, the one with AMOUNT "abc" is rejected; NUMBER(10,2) brings 1.5 back
        // as "1.50" and 3 as "3.00", and the empty NAME stays an empty string, not null.
        assertEquals(2, out.get("NB_SUCCESS"));
        assertEquals(1, ((List<?>) out.get(ComponentJob.REJECT)).size());
        assertEquals(List.of(List.of("1", "a", "1.50"), List.of("3", "", "3.00")),
                SnowflakeBulkJobsTest.sql("select * from \"ORDERS_S3\" order by \"ID\""));
        assertTrue(s3.listObjectsV2(b -> b.bucket("stage").prefix("orders/")).contents().isEmpty(), "staged files are removed");
    }
}
