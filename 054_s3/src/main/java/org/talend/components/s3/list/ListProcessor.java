/*
 * Emits one record per S3 object across a set of buckets. Each record carries the object's key,
 * size, ETag, storage class, last-modified time and, optionally, its owner. init builds a client
 * from the injected connection or the dataset's datastore and fixes the bucket list: either every
 * bucket the account can list, each paired with the configured key prefix, or the configured
 * bucket and prefix pairs. Each next call asks findNext for the following object; findNext walks
 * the buckets one at a time and lists each bucket's objects through a paginator. Every emitted
 * object also updates FLOW variables in the runtime context, and release publishes the object
 * count before closing the client when no connection was injected.
 */
package org.talend.components.s3.list;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;
import static org.talend.sdk.component.api.component.ReturnVariables.ReturnVariable.AVAILABILITY.AFTER;
import static org.talend.sdk.component.api.component.ReturnVariables.ReturnVariable.AVAILABILITY.FLOW;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.s3.datastore.S3Datastore;
import org.talend.components.s3.service.S3Service;
import org.talend.components.s3.tableenum.ListBucket;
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
import org.talend.sdk.component.api.record.Record.Builder;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.FixedSchema;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetObjectAclRequest;
import software.amazon.awssdk.services.s3.model.GetObjectAclResponse;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.Owner;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;

@Version(1)
@Icon(value = CUSTOM, custom = "List")
@Emitter(name = "List", optionalRow = true)
@Slf4j
@Documentation("Lists objects in an Amazon S3 bucket, returning metadata.")
@ReturnVariables({
        @ReturnVariables.ReturnVariable(value = "CURRENT_BUCKET",
                availability = FLOW,
                description = "The name of the current S3 bucket",
                type = String.class),
        @ReturnVariables.ReturnVariable(value = "CURRENT_KEY",
                availability = FLOW,
                description = "The key (object name) of the current item in the bucket",
                type = String.class),
        @ReturnVariables.ReturnVariable(value = "CURRENT_SIZE",
                availability = FLOW,
                description = "The size of the current object in bytes",
                type = Long.class),
        @ReturnVariables.ReturnVariable(value = "CURRENT_LASTMODIFIED",
                availability = FLOW,
                description = "The last modified timestamp of the current object",
                type = Date.class),
        @ReturnVariables.ReturnVariable(value = "CURRENT_OWNER",
                availability = FLOW,
                description = "The display name of the owner of the current object",
                type = String.class),
        @ReturnVariables.ReturnVariable(value = "CURRENT_OWNER_ID",
                availability = FLOW,
                description = "The ID of the owner of the current object",
                type = String.class),
        @ReturnVariables.ReturnVariable(value = "CURRENT_ETAG",
                availability = FLOW,
                description = "The ETag (entity tag) of the current object",
                type = String.class),
        @ReturnVariables.ReturnVariable(value = "CURRENT_STORAGECLASS",
                availability = FLOW,
                description = "The storage class of the current object",
                type = String.class),
        @ReturnVariables.ReturnVariable(value = "NB_BUCKET",
                availability = AFTER,
                description = "The name of the processed bucket",
                type = Integer.class),
        @ReturnVariables.ReturnVariable(value = "NB_BUCKET_OBJECT",
                availability = AFTER,
                description = "The number of objects processed in the current bucket",
                type = Integer.class)

})
@FixedSchema("ListSchema")
public class ListProcessor implements Serializable {

    private final ListProcessorConfiguration configuration;

    private transient S3Service service;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    private transient S3Client s3Client;

    @Connection
    private transient S3Datastore connection;

    @Setter(AccessLevel.PACKAGE)
    private transient RecordBuilderFactory recordBuilderFactory;

    // Iterator over the buckets still to visit; fixed in init and consumed by findNext.
    transient Iterator<ListBucket> bucketIterator;

    // Counts objects emitted across all buckets; it is only published at release, as
    // NB_BUCKET_OBJECT.
    private transient int NB_BUCKET_OBJECT;

    // Built in init from the die-on-error option and reused by listBucketObjects and getOwner, so
    // neither may run before init.
    private transient ExceptionHandler eh;

    // Objects of the bucket being read; null means no bucket is open and findNext must pick the
    // next one.
    transient Iterator<S3Object> s3ObjectIterator;

    // Bucket name of the open object iterator; it is set when a bucket is opened and copied into
    // every record from that bucket.
    String currentBucket;

    public ListProcessor(@Option("configuration") final ListProcessorConfiguration configuration, final S3Service service,
            RecordBuilderFactory recordBuilderFactory) {
        this.configuration = configuration;
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @PostConstruct
    public void init() {
        eh = new ExceptionHandler(configuration.isDieOnError(), context);
        S3Datastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        s3Client = service.getSyncClient(currentDatastore, true, configuration.isDieOnError());
        List<ListBucket> buckets = new ArrayList<>();
        // With list-all, every listed bucket gets the same configured key prefix; otherwise the
        // configured bucket list is used as it is, each entry with its own prefix.
        if (configuration.isListAll()) {
            ListBucketsResponse listBucketsResponse = eh.handle(() -> s3Client.listBuckets());
            // A null response leaves the list empty, so NB_BUCKET is 0 and next returns null at
            // once.
            if (listBucketsResponse != null) {
                List<Bucket> allBuckets = listBucketsResponse.buckets();
                String keyPrefix = configuration.getKeyPrefix();
                allBuckets.stream().map(e -> new ListBucket(e.name(), keyPrefix)).forEach(buckets::add);
            }
        } else {
            buckets = configuration.getBuckets();
        }
        // NB_BUCKET is the number of buckets to scan, set once before any object is read.
        context.set("NB_BUCKET", buckets.size());
        bucketIterator = buckets.iterator();
    }

    // Returns the next object over all buckets, or null when every bucket is done. It recurses
    // after opening a bucket and after draining one. For bucket A with two objects and an empty
    // bucket B, calls return A's first object, then its second, then null after opening and
    // draining B.
    public S3Object findNext() {
        if (s3ObjectIterator == null) {
            if (bucketIterator.hasNext()) {
                ListBucket next = bucketIterator.next();
                currentBucket = next.getBucketName();
                s3ObjectIterator = listBucketObjects(next.getBucketName(), next.getKeyPrefix());
                return findNext();
            } else {
                return null;
            }
        } else if (s3ObjectIterator.hasNext()) {
            return s3ObjectIterator.next();
        } else {
            // Clearing the iterator makes the recursive call open the next bucket rather than
            // re-read this one.
            s3ObjectIterator = null;
            return findNext();
        }
    }

    // Builds a listing request for one bucket, adding the prefix only when it is non-null, and
    // returns an iterator over the objects of all result pages.
    public Iterator<S3Object> listBucketObjects(String bucketName, String prefix) {
        ListObjectsV2Request.Builder builder = ListObjectsV2Request.builder().bucket(bucketName);
        Optional.ofNullable(prefix).ifPresent(builder::prefix);
        ListObjectsV2Request listReq = builder.build();

        try {
            // The paginator requests further pages as the returned iterator is advanced, not here.
            ListObjectsV2Iterable listRes = eh.handle(() -> s3Client.listObjectsV2Paginator(listReq));
            return listRes.contents().iterator();
        } catch (RuntimeException e) {
            if (!configuration.isDieOnError()) {
                log.error(e.getLocalizedMessage());
                return new ArrayList<S3Object>().iterator();
            } else {
                throw e;
            }
        }
    }

    @Producer
    public Record next() {
        S3Object next = findNext();
        if (next == null) {
            return null;
        }

        context.set("CURRENT_BUCKET", currentBucket);
        context.set("CURRENT_KEY", next.key());
        context.set("CURRENT_SIZE", next.size());
        // The context gets a java.util.Date, while the record below stores the same instant as a
        // date-time in the JVM's default time zone.
        context.set("CURRENT_LASTMODIFIED", Date.from(next.lastModified()));
        // stripQuotes is applied to the ETag for both the context and the record, so both hold the
        // same text.
        context.set("CURRENT_ETAG", CommonUtils.stripQuotes(next.eTag()));
        context.set("CURRENT_STORAGECLASS", next.storageClass().toString());
        NB_BUCKET_OBJECT++;
        Builder builder = recordBuilderFactory.newRecordBuilder().withString("CURRENT_BUCKET", currentBucket)
                .withString("CURRENT_KEY", next.key()).withLong("CURRENT_SIZE", next.size())
                .withString("CURRENT_ETAG", CommonUtils.stripQuotes(next.eTag()))
                .withString("CURRENT_STORAGECLASS", next.storageClass().toString())
                .withDateTime("CURRENT_LASTMODIFIED", next.lastModified().atZone(ZoneId.systemDefault()));
        // Owner lookup costs one extra ACL request per object and only runs when enabled;
        // otherwise CURRENT_OWNER and CURRENT_OWNER_ID are neither set nor added to the record.
        if (configuration.isGetOwner()) {
            Optional<Owner> owner = getOwner(currentBucket, next.key());
            // A missing owner gives empty strings for both values rather than null.
            context.set("CURRENT_OWNER", owner.map(Owner::displayName).orElse(""));
            context.set("CURRENT_OWNER_ID", owner.map(Owner::id).orElse(""));
            builder.withString("CURRENT_OWNER", owner.map(Owner::displayName).orElse(""))
                    .withString("CURRENT_OWNER_ID", owner.map(Owner::id).orElse(""));
        }

        return builder.build();
    }

    // Reads the object's ACL and returns its owner. The result is empty when the handler yields no
    // response, or when the response has no owner, since Optional.map turns a null owner into
    // empty.
    public Optional<Owner> getOwner(String bucketName, String key) {
        GetObjectAclRequest aclRequest = GetObjectAclRequest.builder().bucket(bucketName).key(key).build();
        GetObjectAclResponse aclResponse = eh.handle(() -> s3Client.getObjectAcl(aclRequest));
        return Optional.ofNullable(aclResponse).map(e -> e.owner());
    }

    @PreDestroy
    public void release() {
        // Published here because NB_BUCKET_OBJECT is an AFTER variable; the value is the total
        // over every bucket scanned.
        context.set("NB_BUCKET_OBJECT", NB_BUCKET_OBJECT);
        // The client is closed only when no connection was injected; the null check covers an init
        // that failed before the client existed.
        if (connection == null && s3Client != null) {
            s3Client.close();
        }
    }

}
