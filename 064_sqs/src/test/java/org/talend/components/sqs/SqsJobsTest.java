/*
 * Integration tests for the SQS components, each run through the component host against an
 * ElasticMQ server started once on a free local port. A direct SqsClient on the same endpoint
 * creates queues, sends messages and reads queue attributes to prepare and check each case. props
 * turns alternating key/value strings into a configuration whose datastore uses static credentials
 * and the local endpoint, and run passes it with input records to host.run under the SQS family.
 * Results come back per branch: records on Host.DEFAULT_BRANCH and, in $variables, global values
 * such as NB_LINE_SUCCESS or ERROR_MESSAGE. Because the server and its queues are shared by all
 * tests, each test uses its own queue names.
 */
package org.talend.components.sqs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.sqs.service.SqsService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.QueueDoesNotExistException;

/** Runs the SQS jobs through the host against ElasticMQ (an SQS server in this JVM), reached through the region endpoint. */
class SqsJobsTest {

    /**
     * Shared by every test; started in startServer and stopped in stop.
     */
    private static SQSRestServer server;

    /**
     * Base address with the dynamic port; used both as regionEndpoint in props and as the SDK
     * client endpoint.
     */
    private static String endpoint;

    /**
     * Direct client for setting up and checking queues outside the components; its key and secret
     * match the static credentials in props.
     */
    private static SqsClient sqs;

    private final Host host = new Host();

    /** Runs the server by hand: argument = port (default 9324); the datastore's regionEndpoint then is http://127.0.0.1:PORT. */
    public static void main(final String[] args) throws Exception {
        // Without an argument the port is 9324.
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 9324;
        SQSRestServerBuilder.withInterface("127.0.0.1").withPort(port).start().waitUntilStarted();
        System.out.println("SQS server at http://127.0.0.1:" + port);
        // Joining the current thread blocks until it is interrupted, which keeps the server
        // running.
        Thread.currentThread().join();
    }

    @BeforeAll
    static void startServer() {
        // withDynamicPort lets the system choose a free port, so runs do not clash over a fixed
        // one; waitUntilStarted must return before the port can be read.
        server = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start();
        endpoint = "http://127.0.0.1:" + server.waitUntilStarted().localAddress().getPort();
        // A region is set so the client does not look for one in the environment; endpointOverride
        // sends every call to the local server.
        sqs = SqsClient.builder().endpointOverride(URI.create(endpoint)).region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret"))).build();
    }

    @AfterAll
    static void stop() {
        sqs.close();
        server.stopAndWait();
    }

    /**
     * Fixed datastore keys point at the local server, then pairs are read two at a time as key and
     * value under configuration.; an odd count fails at pairs[i + 1] with
     * ArrayIndexOutOfBoundsException, and a pair can override a datastore key since it is put
     * afterwards.
     */
    private static Map<String, String> props(final String... pairs) {
        final Map<String, String> props = new HashMap<>();
        final String ds = "configuration.dataset.datastore.";
        props.put(ds + "credentialProvider", "STATIC_CREDENTIALS");
        props.put(ds + "staticCredentialConfiguration.accessKey", "key");
        props.put(ds + "staticCredentialConfiguration.secretKey", "secret");
        props.put(ds + "region", "us-east-1");
        // Together with regionEndpoint below, this is how the components reach the local server.
        props.put(ds + "useRegionEndpoint", "true");
        props.put(ds + "regionEndpoint", endpoint);
        for (int i = 0; i < pairs.length; i += 2) {
            props.put("configuration." + pairs[i], pairs[i + 1]);
        }
        return props;
    }

    private Map<String, List<Object>> run(final String name, final String... pairs) {
        // Runs a component with no input records.
        return run(name, List.of(), pairs);
    }

    private Map<String, List<Object>> run(final String name, final List<Record> input, final String... pairs) {
        // The component name gets the SQS family prefix, e.g. Input becomes SQS/Input.
        return host.run("SQS/" + name, props(pairs), input);
    }

    private static String createQueue(final String name) {
        // Creates the queue directly and returns its URL, which several tests compare with
        // component output.
        return sqs.createQueue(b -> b.queueName(name)).queueUrl();
    }

    private static Map<String, String> attributes(final String queueUrl) {
        // All requests every queue attribute, including the approximate message counts checked
        // after reads, deletes and purges.
        return sqs.getQueueAttributes(b -> b.queueUrl(queueUrl).attributeNamesWithStrings("All")).attributesAsStrings();
    }

    private List<Record> records(final String json) {
        return host.records(new StringReader(json));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> vars(final Map<String, List<Object>> out) {
        // Global variables arrive as the first object of the $variables branch; a run that
        // produced none would make get return null here.
        return (Map<String, Object>) out.get("$variables").get(0);
    }

    private static List<Record> emitted(final Map<String, List<Object>> out) {
        // A run that emits no records gives an empty list instead of null.
        return out.getOrDefault(Host.DEFAULT_BRANCH, List.of()).stream().map(Record.class::cast).collect(Collectors.toList());
    }

    @Test
    void inputReadsTypedUserAttributesAndDeletesTheMessages() {
        final String url = createQueue("in");
        // Each message carries a Number, a String and a Binary attribute, so every typed
        // conversion in the schema is used.
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            sqs.sendMessage(b -> b.queueUrl(url).messageBody("m" + n).messageAttributes(Map.of(
                    "count", attribute("Number", String.valueOf(n)), "tag", attribute("String", "t" + n),
                    "blob", MessageAttributeValue.builder().dataType("Binary")
                            .binaryValue(SdkBytes.fromUtf8String("b" + n)).build())));
        }
        // Although maxNumberMessages is 2, all three messages are expected, so the limit does not
        // cap the total read. Each outputSchema row maps a record field (label) to a message
        // attribute or the body (originalDbColumnName) with a type, e.g. attribute count becomes
        // the Integer field n.
        final List<Record> out = emitted(run("Input", "dataset.queueName", "in", "maxNumberMessages", "2",
                "outputSchema[0].label", "Body", "outputSchema[0].originalDbColumnName", "Body", "outputSchema[0].talendType", "id_Long",
                "outputSchema[1].label", "n", "outputSchema[1].originalDbColumnName", "count", "outputSchema[1].talendType", "id_Integer",
                "outputSchema[2].label", "tag", "outputSchema[2].originalDbColumnName", "tag", "outputSchema[2].talendType", "id_String",
                "outputSchema[3].label", "blob", "outputSchema[3].originalDbColumnName", "blob", "outputSchema[3].talendType", "id_byte[]"));
        // Sorted because the read order is not part of the contract being tested.
        assertEquals(List.of("m1", "m2", "m3"), out.stream().map(r -> r.getString("Body")).sorted().collect(Collectors.toList()));
        final Record first = out.stream().filter(r -> "m1".equals(r.getString("Body"))).findFirst().get();
        assertEquals(1, first.getInt("n"));
        assertEquals("t1", first.getString("tag"));
        assertEquals("b1", new String(first.getBytes("blob")));
        // ApproximateReceiveCount is not in outputSchema yet is expected on the record, as 1 since
        // each message was received once.
        assertEquals("1", first.getString("ApproximateReceiveCount"));
        // Both counts at 0 show the messages were deleted after reading, not just hidden.
        assertEquals("0", attributes(url).get("ApproximateNumberOfMessages"));
        assertEquals("0", attributes(url).get("ApproximateNumberOfMessagesNotVisible"));
    }

    private static MessageAttributeValue attribute(final String type, final String value) {
        return MessageAttributeValue.builder().dataType(type).stringValue(value).build();
    }

    @Test
    void inputOnAMissingQueueFailsOnlyWithDieOnError() {
        // Under the default dieOnError a missing queue fails the run.
        assertThrows(ComponentException.class, () -> run("Input", "dataset.queueName", "no-such-queue"));
        // With dieOnError false the run ends with no records and reports the failure in
        // ERROR_MESSAGE.
        final Map<String, List<Object>> out = run("Input", "dataset.queueName", "no-such-queue", "dieOnError", "false");
        assertTrue(emitted(out).isEmpty());
        assertTrue(vars(out).containsKey("ERROR_MESSAGE"));
    }

    @Test
    void aQueueNameIsLookedUpAgainAfterAFailedLookup() {
        final SqsService service = new SqsService();
        // For a queue that does not exist, getQueueUrl returns the name unchanged.
        assertEquals("later", service.getQueueUrl(sqs, "later"));
        // After the queue is created the same name yields its URL, so the earlier failed lookup
        // was not kept.
        assertEquals(createQueue("later"), service.getQueueUrl(sqs, "later"));
    }

    @Test
    void outputSendsSingleMessagesWithAttributes() {
        final String url = createQueue("out");
        // The incoming schema types count as Integer, which must arrive as a Number attribute, and
        // tag as String.
        final Map<String, List<Object>> out = run("Output", records("[{\"Body\":\"hello\",\"count\":3,\"tag\":\"a\"},{\"Body\":\"world\",\"count\":4,\"tag\":\"b\"}]"),
                "dataset.queueName", "out",
                "incomingSchema[0].label", "Body", "incomingSchema[0].originalDbColumnName", "Body", "incomingSchema[0].talendType", "id_String",
                "incomingSchema[1].label", "count", "incomingSchema[1].originalDbColumnName", "count", "incomingSchema[1].talendType", "id_Integer",
                "incomingSchema[2].label", "tag", "incomingSchema[2].originalDbColumnName", "tag", "incomingSchema[2].talendType", "id_String");
        // Each sent record is emitted again, carrying the MessageId SQS assigned to it.
        final List<Record> sent = emitted(out);
        assertEquals(2, sent.size());
        assertEquals("hello", sent.get(0).getString("Body"));
        assertEquals(2, vars(out).get("NB_LINE_SUCCESS"));
        // maxNumberOfMessages 10 and All attribute names are needed to get both messages with
        // their attributes; a plain receive returns one message and no attributes.
        final var messages = sqs.receiveMessage(b -> b.queueUrl(url).maxNumberOfMessages(10).messageAttributeNames("All")).messages();
        final var hello = messages.stream().filter(m -> m.body().equals("hello")).findFirst().get();
        assertEquals(sent.get(0).getString("MessageId"), hello.messageId());
        assertEquals("Number", hello.messageAttributes().get("count").dataType());
        assertEquals("3", hello.messageAttributes().get("count").stringValue());
        assertEquals("a", hello.messageAttributes().get("tag").stringValue());
    }

    @Test
    void outputWithoutIncomingSchemaSendsTheBody() {
        final String url = createQueue("no-schema");
        // With no incomingSchema the record's Body field is still sent.
        assertEquals(1, emitted(run("Output", records("[{\"Body\":\"plain\"}]"), "dataset.queueName", "no-schema")).size());
        assertEquals("plain", sqs.receiveMessage(b -> b.queueUrl(url)).messages().get(0).body());
    }

    @Test
    void outputSendsBatchesToAFifoQueue() {
        // A FIFO queue needs the .fifo suffix and the FifoQueue attribute; each record supplies
        // MessageGroupId and MessageDeduplicationId.
        final String url = sqs.createQueue(b -> b.queueName("batch.fifo").attributesWithStrings(Map.of("FifoQueue", "true"))).queueUrl();
        // Three records with batchSize 2 need more than one batch; all three must count as sent
        // and none as rejected.
        final Map<String, List<Object>> out = run("Output", records("[{\"Body\":\"1\",\"MessageGroupId\":\"g\",\"MessageDeduplicationId\":\"d1\"},"
                + "{\"Body\":\"2\",\"MessageGroupId\":\"g\",\"MessageDeduplicationId\":\"d2\"},{\"Body\":\"3\",\"MessageGroupId\":\"g\",\"MessageDeduplicationId\":\"d3\"}]"),
                "dataset.queueName", "batch.fifo", "useBatchMode", "true", "batchSize", "2", "useFifo", "true",
                "incomingSchema[0].label", "Body", "incomingSchema[0].originalDbColumnName", "Body", "incomingSchema[0].talendType", "id_String");
        assertEquals(3, emitted(out).size());
        assertEquals(3, vars(out).get("NB_LINE_SUCCESS"));
        assertEquals(0, vars(out).get("NB_LINE_REJECTED"));
        final var messages = sqs.receiveMessage(b -> b.queueUrl(url).maxNumberOfMessages(10).messageSystemAttributeNamesWithStrings("All")).messages();
        // Sharing group g keeps the order 1, 2, 3 on receipt.
        assertEquals(List.of("1", "2", "3"), messages.stream().map(m -> m.body()).collect(Collectors.toList()));
        assertEquals("g", messages.get(0).attributesAsStrings().get("MessageGroupId"));
    }

    @Test
    void outputRejectsAnEmptyBody() {
        createQueue("empty-body");
        // The empty body comes first, so the strict run meets it on its first record.
        final List<Record> input = records("[{\"Body\":\"\"},{\"Body\":\"x\"}]");
        final String[] options = { "dataset.queueName", "empty-body", "incomingSchema[0].label", "Body",
                "incomingSchema[0].originalDbColumnName", "Body", "incomingSchema[0].talendType", "id_String" };
        assertEquals("The message body is empty.", assertThrows(ComponentException.class, () -> run("Output", input, options)).getMessage());
        // A copy with dieOnError false appended, since options itself is still used unchanged for
        // the strict run.
        final String[] lenient = Arrays.copyOf(options, options.length + 2);
        lenient[options.length] = "dieOnError";
        lenient[options.length + 1] = "false";
        // The lenient run skips the empty body, sends x and keeps the failure text in
        // ERROR_MESSAGE.
        final Map<String, List<Object>> out = run("Output", input, lenient);
        assertEquals(List.of("x"), emitted(out).stream().map(r -> r.getString("Body")).collect(Collectors.toList()));
        assertEquals("The message body is empty.", vars(out).get("ERROR_MESSAGE"));
    }

    @Test
    void queueAttributesGivesOneRecord() {
        // A VisibilityTimeout of 40 lets the emitted value prove it was read from this queue.
        final String url = sqs.createQueue(b -> b.queueName("attrs").attributesWithStrings(Map.of("VisibilityTimeout", "40"))).queueUrl();
        // The queue URL is accepted as dataset.queueName here.
        final List<Record> out = emitted(run("QueueAttributes", "dataset.queueName", url));
        assertEquals(1, out.size());
        assertEquals("40", out.get(0).getString("VisibilityTimeout"));
        // The ARN ends with the queue name.
        assertTrue(out.get(0).getString("QueueArn").endsWith(":attrs"));
    }

    @Test
    void queueListListsTheQueuesOfAPrefix() {
        final String a = createQueue("list-a");
        final String b = createQueue("list-b");
        // For QueueList dataset.queueName acts as a name prefix; no other test uses list-, so
        // exactly two queues match and NB_QUEUE is 2.
        final Map<String, List<Object>> out = run("QueueList", "dataset.queueName", "list-");
        // CURRENT_QUEUE_NAME holds the queue URL, since it is compared with createQueue's result.
        assertEquals(List.of(a, b), emitted(out).stream().map(r -> r.getString("CURRENT_QUEUE_NAME")).sorted().collect(Collectors.toList()));
        assertEquals(2, vars(out).get("NB_QUEUE"));
    }

    @Test
    void queueCreateMakesTheQueueWithItsAttributes() {
        // Attribute names are given as upper-case constants and must reach the queue as
        // VisibilityTimeout 45 and DelaySeconds 2.
        run("QueueCreate", "dataset.queueName", "made", "queueAttributesConfig[0].queueAttributeName", "VISIBILITYTIMEOUT",
                "queueAttributesConfig[0].value", "45", "queueAttributesConfig[1].queueAttributeName", "DELAYSECONDS",
                "queueAttributesConfig[1].value", "2");
        final Map<String, String> attributes = attributes(sqs.getQueueUrl(b -> b.queueName("made")).queueUrl());
        assertEquals("45", attributes.get("VisibilityTimeout"));
        assertEquals("2", attributes.get("DelaySeconds"));
        // a queue URL names the queue by its last part
        run("QueueCreate", "dataset.queueName", endpoint + "/000000000000/made-by-url");
        // getQueueUrl throws QueueDoesNotExistException if no queue made-by-url exists, so this
        // call is the check.
        sqs.getQueueUrl(b -> b.queueName("made-by-url"));
    }

    @Test
    void queueDeleteRemovesTheQueue() {
        createQueue("doomed");
        run("QueueDelete", "dataset.queueName", "doomed");
        assertThrows(QueueDoesNotExistException.class,
                () -> sqs.getQueueUrl(b -> b.queueName("doomed")));
        // Deleting the same queue again fails under the default dieOnError.
        assertThrows(ComponentException.class, () -> run("QueueDelete", "dataset.queueName", "doomed"));
        // With dieOnError false the same failure is reported in ERROR_MESSAGE instead of thrown.
        assertTrue(vars(run("QueueDelete", "dataset.queueName", "doomed", "dieOnError", "false")).containsKey("ERROR_MESSAGE"));
    }

    @Test
    void queuePurgeEmptiesTheQueue() {
        final String url = createQueue("purged");
        sqs.sendMessage(b -> b.queueUrl(url).messageBody("a"));
        sqs.sendMessage(b -> b.queueUrl(url).messageBody("b"));
        // Both messages sent beforehand must be gone afterwards.
        run("QueuePurge", "dataset.queueName", "purged");
        assertEquals("0", attributes(url).get("ApproximateNumberOfMessages"));
    }

    @Test
    void messageDeleteRemovesAReceivedMessage() {
        final String url = createQueue("md");
        sqs.sendMessage(b -> b.queueUrl(url).messageBody("a"));
        // Receiving hides the message and yields the receipt handle the component needs.
        final String handle = sqs.receiveMessage(b -> b.queueUrl(url)).messages().get(0).receiptHandle();
        run("MessageDelete", "dataset.queueName", url, "receiptHandle", handle);
        // Not-visible and visible counts both at 0 show the message was deleted, not merely left
        // in flight.
        assertEquals("0", attributes(url).get("ApproximateNumberOfMessagesNotVisible"));
        assertEquals("0", attributes(url).get("ApproximateNumberOfMessages"));
    }

    @Test
    void messageChangeVisibilityMakesAMessageVisibleAgain() {
        final String url = createQueue("mcv");
        sqs.sendMessage(b -> b.queueUrl(url).messageBody("again"));
        // A 60 second visibility timeout hides the message for longer than the test runs.
        final String handle = sqs.receiveMessage(b -> b.queueUrl(url).visibilityTimeout(60)).messages().get(0).receiptHandle();
        // Confirms it is hidden before the component acts.
        assertTrue(sqs.receiveMessage(b -> b.queueUrl(url)).messages().isEmpty());
        // A timeout of 0 makes it visible at once, so the next receive gets it.
        run("MessageChangeVisibility", "dataset.queueName", "mcv", "receiptHandle", handle, "visibilityTimeout", "0");
        assertEquals("again", sqs.receiveMessage(b -> b.queueUrl(url)).messages().get(0).body());
    }

    @Test
    void healthCheckSuggestionsAndSchemas() {
        assertEquals(HealthCheckStatus.Status.OK, health(props()).getStatus());
        final Map<String, String> unreachable = props();
        // Port 1 on the loopback is expected to refuse the connection, which gives KO.
        unreachable.put("configuration.dataset.datastore.regionEndpoint", "http://127.0.0.1:1");
        final var ko = health(unreachable);
        assertEquals(HealthCheckStatus.Status.KO, ko.getStatus());
        assertTrue(ko.getComment().startsWith("Connection failed: "), ko.getComment());

        final String url = createQueue("suggested");
        final Map<String, String> datastore = new HashMap<>();
        // The suggestion actions take the datastore as their configuration root, so
        // dataset.datastore. is dropped from each key, e.g. configuration.dataset.datastore.region
        // becomes configuration.region.
        props().forEach((k, v) -> datastore.put(k.replace("dataset.datastore.", ""), v));
        final var queues = (SuggestionValues) host.action("SQS", "suggestions",
                "ACTION_SUGGESTION_QUEUE", datastore, null);
        // Queue suggestions use the URL as id and the queue name as label.
        assertTrue(queues.getItems().stream().anyMatch(i -> i.getId().equals(url) && i.getLabel().equals("suggested")));
        // Region suggestions need no configuration.
        final var regions = (SuggestionValues) host.action("SQS", "suggestions",
                "ACTION_SUGGESTION_REGION", Map.of(), null);
        assertTrue(regions.getItems().stream().anyMatch(i -> i.getId().equals("eu-west-3")));

        // Expected entry counts of each schema; adding useDeduplication to useFifo takes the
        // Output schema from 3 entries to 2.
        assertEquals(8, schema("schema_extended", "SqsDataset", Map.of("configuration.readAttributes", "true")));
        assertEquals(3, schema("schema_extended", "Output", Map.of("configuration.useFifo", "true")));
        assertEquals(2, schema("schema_extended", "Output", Map.of("configuration.useFifo", "true", "configuration.useDeduplication", "true")));
        assertEquals(17, schema("schema", "QueueAttributes", Map.of()));
    }

    private HealthCheckStatus health(final Map<String, String> props) {
        return (HealthCheckStatus) host.action("SQS", "healthcheck", "SQS_HEALTH_CHECK", props, null);
    }

    private int schema(final String type, final String name, final Map<String, String> props) {
        // Counts the entries of the schema an action returns.
        return ((Schema) host.action("SQS", type, name, props, null)).getEntries().size();
    }
}
