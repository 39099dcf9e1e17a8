/*
 * Starts an S3Mock server inside the JVM once for the class and seeds one bucket with three
 * objects through a plain SDK client. Each test then runs an S3 job or action through the Host,
 * with flat "configuration." properties that point the component's datastore at that server.
 * Results are checked on the emitted records, on the "$variables" map, or on server state read
 * back through the same client. The server, the client and the buckets are shared by every test,
 * so a bucket or object one test creates can be seen by another.
 */
package org.talend.components.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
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
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.connection.CloseConnectionObject;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import com.adobe.testing.s3mock.S3MockApplication;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.StorageClass;

/** Runs the S3 jobs through the host against S3Mock (an S3 server in this JVM), reached through the region endpoint. */
class S3JobsTest {

    /**
     * Seeded in start with in/a.csv, in/b.csv and other.txt; tests that need known content read
     * from here.
     */
    private static final String BUCKET = "data";

    /**
     * Static, so one server serves all tests; started in start and stopped in stop.
     */
    private static S3MockApplication server;

    /**
     * Only known after the server has started, so props must not run before start.
     */
    private static String endpoint;

    /**
     * Seeds objects and checks results without going through the components.
     */
    private static S3Client s3;

    /**
     * JUnit makes a new test instance per method by default, so each test gets its own Host.
     */
    private final Host host = new Host();

    /**
     * A fresh folder per test, deleted afterwards, for files that jobs upload or download.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        final Map<String, Object> settings = new HashMap<>();
        // Port 0 asks for free ports, so the real HTTP port is read back after start.
        settings.put(S3MockApplication.PROP_HTTP_PORT, 0);
        settings.put(S3MockApplication.PROP_HTTPS_PORT, 0);
        settings.put(S3MockApplication.PROP_SILENT, true);
        server = S3MockApplication.start(settings);
        endpoint = "http://127.0.0.1:" + server.getHttpPort();
        // Path style keeps the bucket out of the host name, which must stay 127.0.0.1.
        s3 = S3Client.builder().endpointOverride(URI.create(endpoint)).region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret"))).build();
        s3.createBucket(b -> b.bucket(BUCKET));
        // real S3 lists the storage class of every object; S3Mock leaves out STANDARD, so these use another class
        for (String key : List.of("in/a.csv", "in/b.csv", "other.txt")) {
            // Each body is "id\n" + key + "\n"; for in/a.csv that is 3 + 8 + 1 = 12 bytes, the
            // size the List test expects.
            s3.putObject(b -> b.bucket(BUCKET).key(key).storageClass(StorageClass.STANDARD_IA), RequestBody.fromString("id\n" + key + "\n"));
        }
    }

    @AfterAll
    static void stop() {
        // The client is closed before the server it talks to.
        s3.close();
        server.stop();
    }

    /** Datastore settings pointing at the local server, plus "option, value" pairs under "configuration.". */
    private static Map<String, String> props(final String... pairs) {
        // The pairs are put after the datastore keys, so a pair such as
        // "dataset.datastore.clientSideEncrypt" adds to them or replaces one.
        final Map<String, String> props = new HashMap<>();
        final String ds = "configuration.dataset.datastore.";
        props.put(ds + "credentialProvider", "STATIC_CREDENTIALS");
        props.put(ds + "staticCredentialConfiguration.accessKey", "key");
        props.put(ds + "staticCredentialConfiguration.secretKey", "secret");
        props.put(ds + "region", "us-east-1");
        props.put(ds + "useRegionEndpoint", "true");
        props.put(ds + "regionEndpoint", endpoint);
        props.put(ds + "enablePathStyleAccess", "true");
        // Pairs are read two at a time: props("keyPrefix", "in/") adds
        // configuration.keyPrefix=in/. An odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            props.put("configuration." + pairs[i], pairs[i + 1]);
        }
        return props;
    }

    private Map<String, List<Object>> run(final String name, final String... pairs) {
        // Job names get the "S3/" prefix, and no input records are fed in.
        return host.run("S3/" + name, props(pairs), List.of());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> vars(final Map<String, List<Object>> out) {
        // The first element of the "$variables" list holds the job's global variables as a map.
        return (Map<String, Object>) out.get("$variables").get(0);
    }

    private static List<String> column(final Map<String, List<Object>> out, final String name) {
        // Each element of the default branch is cast to Record and the named string field is read.
        return out.get(Host.DEFAULT_BRANCH).stream().map(r -> ((Record) r).getString(name)).collect(Collectors.toList());
    }

    private static String content(final String bucket, final String key) {
        // Throws NoSuchKeyException when the object is missing; deleteRemovesTheObject relies on
        // this.
        return s3.getObjectAsBytes(b -> b.bucket(bucket).key(key)).asUtf8String();
    }

    @Test
    void bucketListNamesEveryBucket() {
        s3.createBucket(b -> b.bucket("listed"));
        final Map<String, List<Object>> out = run("BucketList");
        // Other tests add buckets to the shared server, so this checks inclusion rather than
        // equality.
        assertTrue(column(out, "BUCKET_NAME").containsAll(List.of(BUCKET, "listed")));
        // NB_BUCKET must match the number of emitted rows.
        assertEquals(out.get(Host.DEFAULT_BRANCH).size(), vars(out).get("NB_BUCKET"));
    }

    @Test
    void listEmitsObjectsOfEachBucketUnderThePrefix() {
        // The prefix applies to every bucket; only the two seeded in/ keys match, whatever other
        // tests stored.
        final Map<String, List<Object>> all = run("List", "keyPrefix", "in/");
        assertEquals(List.of("in/a.csv", "in/b.csv"), column(all, "CURRENT_KEY"));

        // Three bucket entries: BUCKET with "in/" gives two keys, BUCKET with "o" gives other.txt,
        // and the missing bucket gives no rows. NB_BUCKET still counts all three entries.
        final Map<String, List<Object>> out = run("List", "listAll", "false", "buckets[0].bucketName", BUCKET,
                "buckets[0].keyPrefix", "in/", "buckets[1].bucketName", BUCKET, "buckets[1].keyPrefix", "o", "buckets[2].bucketName", "no-such-bucket", "getOwner", "true");
        final List<Object> records = out.get(Host.DEFAULT_BRANCH);
        assertEquals(List.of("in/a.csv", "in/b.csv", "other.txt"), column(out, "CURRENT_KEY"));
        final Record first = (Record) records.get(0);
        assertEquals(BUCKET, first.getString("CURRENT_BUCKET"));
        // 12 bytes, as worked out at the seeding step.
        assertEquals(12L, first.getLong("CURRENT_SIZE"));
        // The ETag must come without the quotes S3 puts around it.
        assertFalse(first.getString("CURRENT_ETAG").contains("\""));
        assertEquals("STANDARD_IA", first.getString("CURRENT_STORAGECLASS"));
        // Filled only because getOwner is true.
        assertFalse(first.getString("CURRENT_OWNER_ID").isEmpty());
        assertEquals(3, vars(out).get("NB_BUCKET"));
        assertEquals(3, vars(out).get("NB_BUCKET_OBJECT"));
    }

    @Test
    void putUploadsAFileWithTags() throws Exception {
        final Path file = Files.writeString(dir.resolve("up.txt"), "uploaded");
        run("Put", "bucket", BUCKET, "key", "put/up.txt", "file", file.toString(), "setObjectTags", "true",
                "objectTags[0].objectTagKey", "team", "objectTags[0].objectTagValue", "data");
        assertEquals("uploaded", content(BUCKET, "put/up.txt"));
        assertEquals("data", s3.getObjectTagging(b -> b.bucket(BUCKET).key("put/up.txt")).tagSet().get(0).value());
    }

    @Test
    void getDownloadsIntoANewFolder() throws Exception {
        // Neither sub nor dir exists yet, so Get must create the parent folders.
        final Path target = dir.resolve("sub/dir/a.csv");
        run("Get", "bucket", BUCKET, "key", "in/a.csv", "file", target.toString());
        assertEquals("id\nin/a.csv\n", Files.readString(target));
    }

    @Test
    void copyCopiesToAnotherBucket() {
        // The destination bucket must exist before the copy.
        s3.createBucket(b -> b.bucket("copies"));
        run("Copy", "bucket", BUCKET, "sourceKey", "in/b.csv", "destinationBucket", "copies", "destinationKey", "b-copy.csv");
        assertEquals("id\nin/b.csv\n", content("copies", "b-copy.csv"));
    }

    @Test
    void deleteRemovesTheObject() {
        // Put straight to the server so the job has an object to delete.
        s3.putObject(b -> b.bucket(BUCKET).key("gone.txt"), RequestBody.fromString("x"));
        run("Delete", "bucket", BUCKET, "key", "gone.txt", "dieOnError", "true");
        assertThrows(NoSuchKeyException.class, () -> content(BUCKET, "gone.txt"));
    }

    @Test
    void bucketCreateMakesTheBucket() {
        run("BucketCreate", "bucket", "made", "dieOnError", "true");
        // headBucket throws when the bucket is missing, so reaching the end is the assertion.
        s3.headBucket(b -> b.bucket("made"));
    }

    @Test
    void bucketDeleteRemovesTheBucket() {
        s3.createBucket(b -> b.bucket("doomed"));
        run("BucketDelete", "bucket", "doomed", "dieOnError", "true");
        assertThrows(NoSuchBucketException.class, () -> s3.headBucket(b -> b.bucket("doomed")));
    }

    @Test
    void bucketExistTellsWhetherTheBucketExists() {
        assertEquals(true, vars(run("BucketExist", "bucket", BUCKET)).get("BUCKET_EXIST"));
        final Map<String, Object> missing = vars(run("BucketExist", "bucket", "no-such-bucket"));
        assertEquals(false, missing.get("BUCKET_EXIST"));
        assertEquals("no-such-bucket", missing.get("BUCKET_NAME"));
        // Even with dieOnError, a missing bucket is answered with false rather than an exception.
        assertEquals(false, vars(run("BucketExist", "bucket", "no-such-bucket", "dieOnError", "true")).get("BUCKET_EXIST"));
    }

    @Test
    void aMissingBucketFailsOnlyWithDieOnError() {
        // Without dieOnError the failure is reported in ERROR_MESSAGE; vars.toString() is the
        // message shown if the check fails.
        final Map<String, Object> vars = vars(run("Delete", "bucket", "no-such-bucket", "key", "k"));
        assertTrue(String.valueOf(vars.get("ERROR_MESSAGE")).contains("NoSuchBucket"), vars.toString());
        // With dieOnError the SDK exception comes back wrapped in a ComponentException.
        final ComponentException error = assertThrows(ComponentException.class,
                () -> run("BucketDelete", "bucket", "no-such-bucket", "dieOnError", "true"));
        assertTrue(error.getCause() instanceof NoSuchBucketException);
        // A missing key in an existing bucket also fails when dieOnError is set.
        assertThrows(ComponentException.class, () -> run("Get", "bucket", BUCKET, "key", "none", "file",
                dir.resolve("none").toString(), "dieOnError", "true"));
    }

    @Test
    void clientSideEncryptionOnPutAndPlainObjectsOnGet() throws Exception {
        // A 32-byte key in Base64, given as the symmetric master key.
        final String key = Base64.getEncoder().encodeToString(new byte[32]);
        // These keys get the "configuration." prefix in props, like every other pair.
        final String[] cse = { "dataset.datastore.clientSideEncrypt", "true", "dataset.datastore.keyType", "SYMMETRIC_MASTER_KEY",
                "dataset.datastore.encryptedKeyBase64", key };
        final Path file = Files.writeString(dir.resolve("secret.txt"), "secret text");
        final Path plain = dir.resolve("plain.txt");
        run("Put", concat(cse, "bucket", BUCKET, "key", "cse/secret.txt", "file", file.toString(), "dieOnError", "true"));
        // The raw bytes are read with the plain client; ISO-8859-1 maps every byte to a char, so
        // the plaintext must not show up in the stored body.
        assertFalse(new String(s3.getObjectAsBytes(b -> b.bucket(BUCKET).key("cse/secret.txt")).asByteArray(),
                java.nio.charset.StandardCharsets.ISO_8859_1).contains("secret"));
        // The stored object must carry this metadata entry.
        assertTrue(s3.headObject(b -> b.bucket(BUCKET).key("cse/secret.txt")).metadata().containsKey("x-amz-3"));
        // an object stored without encryption is read with a plain client
        run("Get", concat(cse, "bucket", BUCKET, "key", "in/a.csv", "file", plain.toString(), "dieOnError", "true"));
        // The seeded object was stored without encryption and must come back unchanged through the
        // encrypting configuration.
        assertEquals("id\nin/a.csv\n", Files.readString(plain));
    }

    @Test
    void clientSideEncryptionPutThenGetGivesTheContent() throws Exception {
        final String[] cse = { "dataset.datastore.clientSideEncrypt", "true", "dataset.datastore.keyType", "SYMMETRIC_MASTER_KEY",
                "dataset.datastore.encryptedKeyBase64", Base64.getEncoder().encodeToString(new byte[32]) };
        final Path file = Files.writeString(dir.resolve("round.txt"), "round trip");
        run("Put", concat(cse, "bucket", BUCKET, "key", "cse/round.txt", "file", file.toString(), "dieOnError", "true"));
        // an empty download was a race: several gets make it show
        for (int i = 0; i < 5; i++) {
            final Path back = dir.resolve("back" + i + ".txt");
            run("Get", concat(cse, "bucket", BUCKET, "key", "cse/round.txt", "file", back.toString(), "dieOnError", "true"));
            assertEquals("round trip", Files.readString(back));
        }
    }

    private static String[] concat(final String[] a, final String... b) {
        // The result holds a's elements first, then b's.
        final String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    void connectionActions() {
        final Map<String, String> datastore = new HashMap<>();
        // Strips "configuration.dataset.", so "configuration.dataset.datastore.region" becomes
        // "datastore.region", the shape the healthcheck is given.
        props().forEach((k, v) -> datastore.put(k.replace("configuration.dataset.", ""), v));
        assertEquals(HealthCheckStatus.Status.OK,
                ((HealthCheckStatus) host.action("S3", "healthcheck", "CheckConnection", datastore, null)).getStatus());
        final Map<String, String> connection = new HashMap<>();
        // Strips "dataset.datastore.", so "configuration.dataset.datastore.region" becomes
        // "configuration.region".
        props().forEach((k, v) -> connection.put(k.replace("dataset.datastore.", ""), v));
        // The created connection must keep the endpoint it was given.
        assertEquals(endpoint, ((org.talend.components.s3.datastore.S3Datastore) host.action("S3", "create_connection", "",
                connection, null)).getRegionEndpoint());
        assertTrue(((CloseConnectionObject) host.action("S3", "close_connection", "", connection, null)).close());

        // Nothing listens on port 1; with retries set to 0 the check fails without retrying and
        // must report KO.
        datastore.put("datastore.regionEndpoint", "http://127.0.0.1:1");
        datastore.put("datastore.clientConfiguration[0].clientParameter", "MAX_ERROR_RETRY");
        datastore.put("datastore.clientConfiguration[0].value", "0");
        datastore.put("datastore.configClient", "true");
        assertEquals(HealthCheckStatus.Status.KO,
                ((HealthCheckStatus) host.action("S3", "healthcheck", "CheckConnection", datastore, null)).getStatus());
    }

    @Test
    void regionSuggestionsAndFixedSchemas() {
        final SuggestionValues regions = (SuggestionValues) host.action("S3", "suggestions", "ACTION_SUGGESTION_REGION", Map.of(), null);
        final List<String> ids = regions.getItems().stream().map(SuggestionValues.Item::getId).collect(Collectors.toList());
        // The suggestion list must start with the DEFAULT item.
        assertEquals("DEFAULT", ids.get(0));
        assertTrue(ids.contains("eu-west-3"));
        final Schema schema = (Schema) host.action("S3", "schema", "ListSchema", Map.of(), null);
        // The fifth column (index 3) of the list schema must be a DATETIME.
        assertEquals(Schema.Type.DATETIME, schema.getEntries().get(3).getType());
    }
}
