package org.talend.components.sqs.service;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.sqs.datastore.SqsDatastore;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.connection.CreateConnection;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlResponse;
import software.amazon.awssdk.utils.StringUtils;

/**
 * Service for health checks, client reuse and queue name/URL conversion.
 */
@Version(1)
@Slf4j
@Service
public class SqsService implements Serializable {

    public static final String SQS_HEALTH_CHECK = "SQS_HEALTH_CHECK";

    public static final String TALEND_AWS_TRACKER = "TALEND_AWS_TRACKER";

    @Service
    private transient I18nMessage i18n;

    /**
     * Do health check, return status code and info
     *
     * @param datastore : Basic connection data for creating a datastore
     * @return HealthCheckStatus contains status and message
     */
    @HealthCheck(SQS_HEALTH_CHECK)
    public HealthCheckStatus healthCheck(@Option("configuration.dataset.datastore") final SqsDatastore datastore) {
        try {
            // Listing queues is the probe: any failure, including credentials or endpoint errors,
            // becomes a KO status with the exception message.
            createClient(datastore).listQueues();
            return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.connectionOK());
        } catch (Exception exception) {
            log.error("Can't connect to DynamoDB.", exception);
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.connectionKO(exception.getMessage()));
        }
    }

    @CreateConnection
    public SqsDatastore createConnection(@Option("configuration") SqsDatastore datastore) {
        return datastore;
    }

    /**
     * Returns the SQS client cached on the datastore, creating and caching it on first use.
     *
     * @param datastore
     * @return an aws client to access sqs
     */
    public SqsClient createClient(SqsDatastore datastore) {
        // key is computed but never read; the cache lives on the datastore itself.
        String key = datastore.hashCode() + datastore.getRegion();

        // The client is stored on the datastore, so later calls with the same datastore instance
        // reuse it.
        if (datastore.getSqsClient() == null) {
            SqsClient sqsClient = new SqsClientProvider(datastore).createSQSClient();
            datastore.setSqsClient(sqsClient);
            return sqsClient;
        } else {
            return datastore.getSqsClient();
        }
    }

    /**
     * Name to URL cache shared by all calls on this service instance; entries are never evicted.
     */
    ConcurrentHashMap<String, String> queueNameMap = new ConcurrentHashMap<>();

    public String getQueueUrl(SqsClient sqsClient, String queueName) {

        // Anything starting with "http" is taken as an URL already and returned without a lookup.
        if (queueName.startsWith("http")) {
            return queueName;

        } else {
            if (queueNameMap.containsKey(queueName)) {
                return queueNameMap.get(queueName);
            } else {
                log.debug("Getting SQS Queue URL for queue name: {}", queueName);
                ExceptionHandler exceptionHandler = new ExceptionHandler(false, null);
                // With this handler a failed lookup is expected to yield null rather than throw,
                // which leads to the name fallback below.
                GetQueueUrlResponse getQueueUrlResponse = (GetQueueUrlResponse) exceptionHandler.handle(
                        () -> sqsClient.getQueueUrl(GetQueueUrlRequest.builder().queueName(queueName).build()));
                if (getQueueUrlResponse != null) {
                    queueNameMap.put(queueName, getQueueUrlResponse.queueUrl());
                    return getQueueUrlResponse.queueUrl();
                }
                // lookup failed: fall back to the name itself, uncached so a later call looks it up again
                return queueName;
            }
        }
    }

    public String getQueueName(String queueUrl) {
        if (StringUtils.isEmpty(queueUrl)) {
            return "";
        } else if (queueUrl.startsWith("http")) {
            // The name is the part after the last slash, e.g. ".../123/my-queue" gives "my-queue".
            return queueUrl.substring(queueUrl.lastIndexOf("/") + 1);
        } else {
            return queueUrl;
        }
    }

    /**
     * Returns the region only for hosts shaped like "sqs.<region>.…" whose second label is a
     * region the SDK lists.
     */
    public Optional<String> extractRegionFromSqsUrl(String sqsUrl) {
        // Ensure the URL is not null or empty
        if (sqsUrl == null || sqsUrl.isEmpty()) {
            return Optional.empty();
        }

        try {
            URI uri = new URI(sqsUrl);
            String host = uri.getHost(); // e.g., "sqs.us-west-2.amazonaws.com"

            // Ensure it's an SQS URL
            if (host == null || !host.startsWith("sqs.")) {
                return Optional.empty();
            }

            // Split by "." and extract region
            String[] hostParts = host.split("\\.");
            // Region.of accepts any string, so the membership check is what filters out unknown
            // labels.
            if (hostParts.length >= 2 && Region.regions().contains(Region.of(hostParts[1]))) {
                return Optional.of(hostParts[1]); // Extracts "us-west-2"
            } else {

                return Optional.empty();
            }
        } catch (URISyntaxException e) {

            return Optional.empty();
        }
    }

}
