/*
 * Emits one record per S3 bucket visible to the configured credentials, each record holding the
 * bucket name in BUCKET_NAME. At startup, init builds a client from the injected connection or,
 * when none is injected, from the dataset's datastore. It lists the regular buckets and optionally
 * the directory buckets, and keeps an iterator over the combined list. The framework then calls
 * next repeatedly; each call advances that iterator, publishes the name and a running count to the
 * runtime context, and returns null once the list is exhausted. release closes the client only
 * when no connection was injected.
 */
package org.talend.components.s3.list;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.s3.datastore.S3Datastore;
import org.talend.components.s3.service.S3Service;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.FixedSchema;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.ListDirectoryBucketsRequest;
import software.amazon.awssdk.services.s3.model.ListDirectoryBucketsResponse;

@Version(1)
@Icon(value = CUSTOM, custom = "BucketList")
@Emitter(name = "BucketList", optionalRow = true)
@ReturnVariables({
        @ReturnVariables.ReturnVariable(value = "NB_BUCKET",
                availability = ReturnVariables.ReturnVariable.AVAILABILITY.FLOW,
                description = "Number of buckets",
                type = Integer.class),
        @ReturnVariables.ReturnVariable(value = "CURRENT_BUCKET_NAME",
                availability = ReturnVariables.ReturnVariable.AVAILABILITY.FLOW,
                description = "Current bucket name",
                type = String.class)
})
@Documentation("Lists all Amazon S3 buckets accessible with the provided credentials.")
@Slf4j
@FixedSchema("BucketListSchema")
public class BucketListProcessor implements Serializable {

    private final BucketListProcessorConfiguration configuration;

    private final transient S3Service service;

    private transient S3Client s3Client;

    @Connection
    private transient S3Datastore connection;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    RecordBuilderFactory recordBuilderFactory;

    // Covers regular buckets first, then directory buckets when enabled; next must not run before
    // init assigns it.
    private transient Iterator<Bucket> iterator;

    public final static String CURRENT_BUCKET_NAME = "CURRENT_BUCKET_NAME";

    // Counts records emitted so far, not the total bucket count, and is published after each
    // increment.
    private int nbBuckets = 0;

    public BucketListProcessor(@Option("configuration") final BucketListProcessorConfiguration configuration,
            final S3Service service, RecordBuilderFactory recordBuilderFactory) {
        this.configuration = configuration;
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    /**
     * Initializes the component. This method is called once the component is deserialized.
     */
    @PostConstruct
    public void init() {
        ExceptionHandler eh = new ExceptionHandler(true, context);
        // An injected connection takes precedence over the dataset's own datastore.
        S3Datastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        // String.valueOf turns a missing global into the text null rather than a null value.
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        s3Client = service.getSyncClient(currentDatastore, false, true);
        List<Bucket> allBuckets = new ArrayList<>();
        // The regular-bucket listing is wrapped by the exception handler; the directory-bucket
        // listing below is called directly.
        ListBucketsResponse listBucketsResponse = eh.handle(() -> s3Client.listBuckets());
        allBuckets.addAll(listBucketsResponse.buckets());
        // Directory buckets are appended after the regular ones. With 3 regular and 2 directory
        // buckets, the records come out as regular 1 to 3, then directory 1 to 2.
        if (configuration.isListDirectoryBuckets()) {
            ListDirectoryBucketsResponse listDirectoryBucketsResponse =
                    s3Client.listDirectoryBuckets(ListDirectoryBucketsRequest.builder().build());
            allBuckets.addAll(listDirectoryBucketsResponse.buckets());
        }
        iterator = allBuckets.iterator();
    }

    /**
     * Emits one record per bucket, or null once all buckets are emitted.
     */
    @Producer
    public Record next() {
        if (iterator.hasNext()) {
            Bucket next = iterator.next();
            String name = next.name();
            context.set(CURRENT_BUCKET_NAME, name);
            // Pre-increment makes the first record publish 1 and the second 2, so after the last
            // record NB_BUCKET equals the number of buckets emitted.
            context.set("NB_BUCKET", ++nbBuckets);
            Record.Builder builder = recordBuilderFactory.newRecordBuilder().withString("BUCKET_NAME", name);
            return builder.build();
        }
        // Returning null tells the framework the emitter has no more records; later calls keep
        // returning null because the iterator stays exhausted.
        return null;
    }

    /**
     * Releases resources. This method is called when the component is being shut down.
     */
    @PreDestroy
    public void release() {
        // An injected connection's client is left open; the null check covers an init that failed
        // before the client was assigned.
        if (connection == null && s3Client != null) {
            s3Client.close();
        }
    }

}
