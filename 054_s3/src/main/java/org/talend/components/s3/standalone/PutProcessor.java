/*
 * Uploads one object to an S3 bucket and key, either from a local file or from an InputStream held
 * in the runtime context's globals. init decides the source, the part sizing and the number of
 * concurrent parts, and picks either a CRT or a standard async client. run builds a
 * PutObjectRequest with encryption, ACL, tags and object lock. A file is then sent through
 * S3TransferManager, while a stream goes as one put or as a multipart upload driven here. A
 * MultipartSession holds the upload id, part futures, permits and first failure shared with part
 * callbacks. The expected order is injection, init, run, then release, which closes the stream and
 * any client this instance owns.
 */
package org.talend.components.s3.standalone;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.connection.ClientConfiguration;
import org.talend.components.awsv2.common.connection.ClientParameter;
import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.s3.datastore.MultipartSettings;
import org.talend.components.s3.datastore.S3Datastore;
import org.talend.components.s3.service.I18nMessage;
import org.talend.components.s3.service.S3Service;
import org.talend.components.s3.tableenum.ListObjectTag;
import org.talend.components.s3.tableenum.PutRetentionPeriodType;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.ObjectLockMode;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.FileUpload;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;
import software.amazon.awssdk.utils.StringUtils;

/**
 * PutProcessor supports server-side encryption (AES256 and KMS), canned ACLs, object tagging, and object lock
 * using Amazon SDK v2.
 */
@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "Put")
@DriverRunner(name = "Put")
@Documentation("Uploads a local file to an Amazon S3 bucket, supporting multipart upload and object locking.")
public class PutProcessor implements Serializable {

    /** Minimum S3 part size mandated by the service (5&nbsp;MiB). */
    private static final int MIN_PART_SIZE_MB = 5;

    /** Number of bytes in one mebibyte. */
    private static final int MB_TO_BYTES = 1024 * 1024;

    /** Files at or above this size (5&nbsp;GiB) are uploaded with the CRT client. */
    private static final long CRT_WARN_SIZE_BYTES = 5L * 1024 * 1024 * 1024;

    /** Fallback for concurrent part uploads in a multipart session. */
    private static final int DEFAULT_MAX_CONCURRENT_PART_UPLOADS = 10;

    /**
     * When the configured file value starts with this prefix, the whole value is used as the key
     * of a context global holding an InputStream rather than as a path.
     */
    public static final String INPUT_STREAM_PREFIX = ":::input stream:::";

    /**
     * Kept non-transient because it is the only state needed to rebuild the processor; service,
     * client and stream are transient and rebuilt by init.
     */
    private final PutProcessorConfiguration configuration;

    private transient S3Service service;

    @Connection
    private transient S3Datastore connection;

    /**
     * Chosen in init and used by every upload path; it may be one of the datastore's shared
     * clients, which is why release checks dedicatedClient before closing it.
     */
    private transient S3AsyncClient s3AsyncClient;

    /**
     * <code>true</code> when {@link #s3AsyncClient} is neither of the datastore's shared clients (and so must be closed
     * in {@link #release()}).
     */
    private transient boolean dedicatedClient;

    /**
     * Read in init for the tracker global, the ExceptionHandler and the input-stream global, so it
     * must be set before init runs.
     */
    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    /**
     * A non-null value selects the stream path in run, disables the CRT client in checkCRT and is
     * closed in release.
     */
    private transient InputStream sourceStream;

    /**
     * Defaults to 5 MiB (5,242,880 bytes) and is replaced only by configured values of at least 5
     * MB; it sizes every multipart part after the first on the stream path.
     */
    private int partSizeInBytes = MIN_PART_SIZE_MB * MB_TO_BYTES;

    /**
     * On the stream path, a stream that reaches this many bytes goes multipart, and exactly this
     * many bytes form part 1.
     */
    private int multipartThresholdInBytes = MIN_PART_SIZE_MB * MB_TO_BYTES;

    /**
     * Becomes the permit count of each session's Semaphore, so it caps how many part uploads are
     * in flight at once.
     */
    private int maxConcurrentPartUploads = DEFAULT_MAX_CONCURRENT_PART_UPLOADS;

    /**
     * Built in init from dieOnError; uploadStream, run and release route errors through it.
     */
    private transient ExceptionHandler eh;

    private transient I18nMessage i18n;

    public PutProcessor(@Option("configuration") final PutProcessorConfiguration configuration, final S3Service service,
            I18nMessage i18n) {
        this.configuration = configuration;
        this.service = service;
        this.i18n = i18n;
    }

    @PostConstruct
    public void init() {
        log.debug("Initializing PutProcessor with configuration: {}", configuration);
        // An injected connection takes precedence over the datastore nested in the dataset.
        S3Datastore currentDatastore = this.connection == null ? configuration.getDataset().getDatastore()
                : this.connection;
        // If the tracker global comes back null, String.valueOf stores the text "null" rather than
        // failing.
        currentDatastore.setTalendVersion(String.valueOf(this.context.getGlobal("TALEND_AWS_TRACKER")));
        eh = new ExceptionHandler(configuration.isDieOnError(), context);
        // Must run before checkCRT, which reads sourceStream to rule out the CRT client for
        // streams.
        retrieveGlobal(configuration.getFile());
        setPartSize(configuration.getPartSize());
        setMultipartThreshold(configuration.getMultipartThreshold());
        // The int fields above keep their 5 MiB default for small values, but these long values
        // for the client fall to 0 instead; for a part size of 3 the field stays 5,242,880 while
        // MultipartSettings receives 0.
        long multipartThresholdBytes = toValidMbBytes(configuration.getMultipartThreshold());
        long partSizeBytes = toValidMbBytes(configuration.getPartSize());
        MultipartSettings multipartSettings = new MultipartSettings(multipartThresholdBytes, partSizeBytes);
        this.maxConcurrentPartUploads = resolveMaxConcurrentPartUploads(currentDatastore);
        // checkCRT opens the configured file to measure it, so the file is touched here before any
        // upload starts.
        if (checkCRT(currentDatastore.isClientSideEncrypt())) {
            log.info("Using CRT client for upload.");
            this.s3AsyncClient = this.service.getCRTAsyncClient(currentDatastore, false, configuration.isDieOnError(),
                    multipartSettings);
        } else {
            this.s3AsyncClient = this.service.getAsyncClient(currentDatastore, configuration.isDieOnError(),
                    multipartSettings);
        }
        // Compared by identity: only a client that is neither of the datastore's two shared
        // clients counts as owned by this instance.
        this.dedicatedClient = this.s3AsyncClient != null && this.s3AsyncClient != currentDatastore.getS3AsyncClient()
                && this.s3AsyncClient != currentDatastore.getS3CRTAsyncClient();
        if (this.dedicatedClient) {
            log.warn(i18n.warnDedicatedAsyncClient(String.valueOf(multipartThresholdBytes),
                    String.valueOf(partSizeBytes)));
        }
    }

    /**
     * Converts a size configured in megabytes to bytes; values below the 5&nbsp;MiB minimum yield 0.
     */
    private static long toValidMbBytes(int mb) {
        // For 4 this returns 0; for 8 it returns 8,388,608.
        if (mb < MIN_PART_SIZE_MB) {
            return 0L;
        }
        // The long cast prevents int overflow: 2048 MB is 2,147,483,648 bytes, one more than
        // Integer.MAX_VALUE.
        return mb * (long) MB_TO_BYTES;
    }

    /**
     * Resolves the user-configured {@code MAX_CONNECTIONS} client parameter from the datastore, falling back to the
     * {@value #DEFAULT_MAX_CONCURRENT_PART_UPLOADS} default.
     */
    private int resolveMaxConcurrentPartUploads(S3Datastore datastore) {
        // Client parameters apply only when the datastore has custom client configuration switched
        // on.
        if (datastore != null && datastore.isConfigClient() && datastore.getClientConfiguration() != null) {
            for (ClientConfiguration cc : datastore.getClientConfiguration()) {
                if (cc.getClientParameter() == ClientParameter.MAX_CONNECTIONS) {
                    String raw = cc.getValue();
                    if (raw != null && !raw.isEmpty()) {
                        try {
                            // Quotes are removed first, so a value written as "20" with quotes
                            // parses to 20; zero, negative or unparsable values do not return, so
                            // a later MAX_CONNECTIONS entry can still apply before the default is
                            // used.
                            int value = Integer.parseInt(raw.replace("\"", "").trim());
                            if (value > 0) {
                                return value;
                            }
                        } catch (NumberFormatException e) {
                            log.warn("Invalid MAX_CONNECTIONS value '{}' ignored, falling back to default {}.", raw,
                                    DEFAULT_MAX_CONCURRENT_PART_UPLOADS);
                        }
                    }
                }
            }
        }
        return DEFAULT_MAX_CONCURRENT_PART_UPLOADS;
    }

    /**
     * Returns true only for a file source of at least 5 GiB; streams and files whose size cannot
     * be read get the standard client.
     */
    private boolean checkCRT(boolean isClientSideEncrypt) {
        if (sourceStream != null) {
            log.warn(i18n.warnNoCrtForInputStream());
            return false; // CRT only supports file upload, not streams
        }
        long sizeInBytes = 0;

        // FileChannel.size gives the length without reading the content.
        try (FileInputStream fis = new FileInputStream(configuration.getFile());
                FileChannel channel = fis.getChannel()) {
            sizeInBytes = channel.size();
            log.debug("File size: {} bytes", sizeInBytes);
        } catch (IOException e) {
            // The size stays 0 here, so the method falls through to false and the standard client
            // is used.
            log.warn(i18n.warnNoCrt(e.getMessage()));
        }
        // A file of exactly 5,368,709,120 bytes already qualifies; with client-side encryption on,
        // the CRT client is still used and only a warning is logged.
        if (sizeInBytes >= CRT_WARN_SIZE_BYTES) {
            if (isClientSideEncrypt) {
                log.warn(i18n.warnNoClientEncryption());
            }
            return true;
        }
        return false;
    }

    private void setPartSize(int partSize) {
        if (partSize >= MIN_PART_SIZE_MB) {
            // multiplyExact throws ArithmeticException rather than wrapping, e.g. for 2048 MB,
            // since the field is an int.
            this.partSizeInBytes = Math.multiplyExact(partSize, MB_TO_BYTES);
        }
    }

    private void setMultipartThreshold(int thresholdMb) {
        if (thresholdMb >= MIN_PART_SIZE_MB) {
            this.multipartThresholdInBytes = Math.multiplyExact(thresholdMb, MB_TO_BYTES);
        }
    }

    public void retrieveGlobal(String input) {
        log.debug("FileOrStream: {}", input);
        // Values without the prefix leave sourceStream null, and if the global is missing it also
        // stays null, so run then treats the value as a file path.
        if (input.startsWith(INPUT_STREAM_PREFIX)) {
            Object global = context.getGlobal(input);
            log.debug("Global input stream retrieved: {}", global);
            // A global that is not an InputStream makes the cast throw ClassCastException.
            Optional.ofNullable(global).map(InputStream.class::cast).ifPresent(e -> sourceStream = e);
        }
    }

    @RunAtDriver
    public void run() throws IOException {
        log.info("Starting file upload to S3 bucket: {}", configuration.getBucket());

        PutObjectRequest.Builder builder = PutObjectRequest.builder();

        // One builder collects encryption, object lock, ACL and tags; bucket and key are added
        // later by whichever upload method builds it.
        configureRequest(builder);

        // The stream path is not wrapped in eh.handle; its read errors go to eh.onException and
        // multipart errors end in abortMultipartUpload.
        if (sourceStream != null) {
            uploadStream(builder);
        } else {
            eh.handle(() -> {
                uploadFile(builder);
            });
        }
    }

    /**
     * Object lock settings are applied inside setEncryption, so this call sets them too.
     */
    private void configureRequest(PutObjectRequest.Builder builder) {
        setEncryption(builder);
        setAcl(builder);
        setTag(builder);
    }

    public void uploadStream(PutObjectRequest.Builder builder) {
        log.info("Uploading from stream: {}", configuration.getFile());
        byte[] buffer = new byte[0];
        int bytesRead = 0;
        ByteArrayOutputStream probeBuffer = new ByteArrayOutputStream();

        try {
            // Example: with a 5 MiB threshold and 8 MiB parts, reads are done in 5 MiB chunks.
            int chunkSize = Math.min(multipartThresholdInBytes, partSizeInBytes);
            byte[] chunk = new byte[chunkSize];
            probeBuffer = new ByteArrayOutputStream(chunkSize);
            // Each read asks for at most the bytes still missing, so the probe never grows past
            // the threshold; it stops there or at end of stream.
            while (probeBuffer.size() < multipartThresholdInBytes) {
                int remaining = multipartThresholdInBytes - probeBuffer.size();
                int read = sourceStream.read(chunk, 0, Math.min(chunk.length, remaining));
                if (read == -1) {
                    break; // End of stream reached
                }
                probeBuffer.write(chunk, 0, read);
            }
            buffer = probeBuffer.toByteArray();
            bytesRead = buffer.length;
            log.debug("Bytes read from stream: {}", bytesRead);
        } catch (IOException e) {
            // If reading fails and the handler does not rethrow, the bytes buffered before the
            // failure are sent as a single object.
            eh.onException(e);
            buffer = probeBuffer.toByteArray();
            bytesRead = buffer.length;
        }

        // A stream of exactly the threshold length goes multipart: it becomes part 1 and the next
        // readFully returns 0, so only one part is sent. A 3 MiB stream with a 5 MiB threshold is
        // sent by putObject instead.
        if (bytesRead >= multipartThresholdInBytes) {
            log.debug("Starting multipart upload (threshold={} bytes reached, first part size={} bytes).",
                    multipartThresholdInBytes, bytesRead);
            // Client-side encryption is not applied to multipart stream uploads; it only produces
            // a warning.
            if (configuration.getDataset().getDatastore().isClientSideEncrypt()) {
                log.warn(i18n.warnNoClientEncryption());
            }
            // Part 1 is the threshold-sized probe and later parts use partSize; a 20 MiB stream
            // with a 5 MiB threshold and 8 MiB parts goes as parts of 5, 8 and 7 MiB.
            multipartUpload(builder, sourceStream, buffer, bytesRead, partSizeInBytes);
        } else {
            byte[] truncated = Arrays.copyOf(buffer, bytesRead);
            putObject(builder, truncated);
        }
    }

    /**
     * A transfer manager is built over s3AsyncClient for each call and closed by
     * try-with-resources; join blocks until the upload ends and turns failure into a
     * CompletionException for eh.handle in run.
     */
    public void uploadFile(PutObjectRequest.Builder builder) {
        PutObjectRequest putObjectRequest = builder.bucket(configuration.getBucket()).key(configuration.getKey()).build();

        UploadFileRequest uploadFileRequest = UploadFileRequest.builder().putObjectRequest(putObjectRequest)
                .source(Paths.get(configuration.getFile())).build();

        try (S3TransferManager transferManager = S3TransferManager.builder().s3Client(s3AsyncClient).build()) {
            log.debug("S3TransferManager initialized.");
            FileUpload fileUpload = transferManager.uploadFile(uploadFileRequest);
            log.info("File upload initiated for key: {}", configuration.getKey());
            fileUpload.completionFuture().join(); // Wait for upload to complete
            log.info("File upload completed successfully for key: {}", configuration.getKey());
        }
    }

    /**
     * Reads as many bytes as possible, up to {@code buffer.length}, and returns the actual count. Short reads do not
     * stop the loop; only end-of-stream does.
     */
    private int readFully(InputStream input, byte[] buffer) throws IOException {
        int remaining = buffer.length;
        int totalRead = 0;
        // With an 8 MiB buffer and 3 MiB left in the stream this returns 3,145,728; the next call
        // returns 0, which ends uploadRemainingParts.
        while (remaining > 0) {
            int bytesRead = input.read(buffer, totalRead, remaining);
            if (bytesRead == -1) {
                break;
            }
            totalRead += bytesRead;
            remaining -= bytesRead;
        }
        log.debug("Read bytes count: {}", totalRead);
        return totalRead;
    }

    /**
     * Sends the whole buffer in one request and blocks on join; a failure propagates to the caller
     * as a CompletionException.
     */
    private void putObject(PutObjectRequest.Builder builder, byte[] buffer) {
        PutObjectRequest putRequest = builder.bucket(configuration.getBucket()).key(configuration.getKey()).build();

        AsyncRequestBody requestBody = AsyncRequestBody.fromBytes(buffer);
        s3AsyncClient.putObject(putRequest, requestBody).join();
        log.info("Uploaded small object: {}", configuration.getKey());
    }

    /**
     * Runs create, then all parts, then complete; any failure after the upload id exists cancels
     * the part futures and goes to abortMultipartUpload.
     */
    private void multipartUpload(PutObjectRequest.Builder builder, InputStream sourceStream, byte[] firstBuffer,
            int firstRead, int partSize) {
        String bucketName = configuration.getBucket();
        String key = configuration.getKey();
        log.debug("Starting multipart upload for bucket: {}, key: {}", bucketName, key);

        CreateMultipartUploadRequest createRequest = createMultipartUploadRequest(builder, bucketName, key);

        // This call is outside the try block, so if creation fails there is no upload id and no
        // abort is attempted; the CompletionException propagates.
        String uploadId = s3AsyncClient.createMultipartUpload(createRequest).join().uploadId();
        log.debug("Started multipart upload with ID: {}", uploadId);

        MultipartSession session = new MultipartSession(bucketName, key, uploadId,
                new Semaphore(maxConcurrentPartUploads));
        int partNumber = 1;

        try {
            // Seed the session with the first part we already read upstream, then drain
            // the remainder of the source stream.
            session.partFutures.add(uploadPartAsync(session, partNumber++, firstBuffer, firstRead));
            uploadRemainingParts(session, sourceStream, partNumber, partSize);

            // Throws a CompletionException carrying the first part failure, which the catch below
            // turns into an abort.
            List<CompletedPart> completedParts = joinAllInOrder(session);
            completeMultipartUpload(bucketName, key, uploadId, completedParts);
        } catch (IOException | InterruptedException | RuntimeException e) {
            // Cancels every part future submitted so far before aborting.
            session.partFutures.forEach(f -> f.cancel(true));
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that was cleared when the InterruptedException was
                // caught.
                Thread.currentThread().interrupt();
            }
            abortMultipartUpload(bucketName, key, uploadId, e);
        }
    }

    private CreateMultipartUploadRequest createMultipartUploadRequest(PutObjectRequest.Builder builder,
            String bucketName, String key) {
        // Only ACL and tagging are copied from the PutObjectRequest builder; encryption and object
        // lock are derived again from the configuration by the two calls below.
        CreateMultipartUploadRequest.Builder createMultipartUploadRequestBuilder = CreateMultipartUploadRequest.builder()
                .acl(builder.build().acl()).tagging(builder.build().tagging());

        configureEncryption(createMultipartUploadRequestBuilder);
        configureObjectLock(createMultipartUploadRequestBuilder);

        return createMultipartUploadRequestBuilder.bucket(bucketName).key(key).build();
    }

    /**
     * Mirrors setEncryption: with KMS enabled but an empty key id, only a warning is logged and no
     * encryption at all is requested, not even AES256.
     */
    private void configureEncryption(CreateMultipartUploadRequest.Builder createMultipartUploadRequestBuilder) {
        if (configuration.isEnableServerSideEncryption()) {
            log.debug("Server-side encryption enabled.");
            if (configuration.isEnableKms()) {
                if (StringUtils.isEmpty(configuration.getKmsId())) {
                    log.warn(i18n.warnNoKMSID());
                } else {
                    createMultipartUploadRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
                    createMultipartUploadRequestBuilder.ssekmsKeyId(configuration.getKmsId());
                    log.debug("KMS encryption enabled with KMS ID: {}", configuration.getKmsId());
                }
            } else {
                createMultipartUploadRequestBuilder.serverSideEncryption(ServerSideEncryption.AES256);
                log.debug("AES256 encryption enabled.");
            }
        }
    }

    /**
     * The mode name must match an ObjectLockMode constant, or valueOf throws
     * IllegalArgumentException; a period type other than DAYS or YEARS sets the mode without a
     * retain-until date.
     */
    private void configureObjectLock(CreateMultipartUploadRequest.Builder createMultipartUploadRequestBuilder) {
        if (configuration.isEnableObjectLock()) {
            log.debug("Object lock enabled with mode: {}", configuration.getRetentionMode());
            createMultipartUploadRequestBuilder
                    .objectLockMode(ObjectLockMode.valueOf(configuration.getRetentionMode().name()));
            Instant now = Instant.now();
            if (configuration.getRetentionPeriodType() == PutRetentionPeriodType.DAYS) {
                // Days are added as exact 24-hour durations on the Instant, independent of time
                // zones.
                createMultipartUploadRequestBuilder.objectLockRetainUntilDate(
                        now.plus(Duration.ofDays(configuration.getRetentionPeriod())));
            } else if (configuration.getRetentionPeriodType() == PutRetentionPeriodType.YEARS) {
                // Years are added in the system default zone, so they follow calendar rules; one
                // year from February 29 gives February 28.
                ZonedDateTime zonedNow = now.atZone(ZoneId.systemDefault());
                ZonedDateTime years = zonedNow.plusYears(configuration.getRetentionPeriod());
                createMultipartUploadRequestBuilder.objectLockRetainUntilDate(years.toInstant());
            }
        }
    }

    /**
     * Reads the rest of {@code sourceStream}, submitting each full part and stopping as soon as the session has already
     * encountered a failure (so no further parts are started after an error).
     */
    private void uploadRemainingParts(MultipartSession session, InputStream sourceStream, int partNumber, int partSize)
            throws IOException, InterruptedException {
        // Failure is checked only before each read; a failure that arrives after the last check is
        // caught by joinAllInOrder.
        while (session.firstFailure.get() == null) {
            // A fresh array per part is needed because a full buffer is passed to the request
            // without copying and must not be reused while that part is in flight.
            byte[] buffer = new byte[partSize];
            int bytesRead = readFully(sourceStream, buffer);
            // Zero bytes means end of stream, so no empty trailing part is sent.
            if (bytesRead <= 0) {
                break;
            }
            session.partFutures.add(uploadPartAsync(session, partNumber++, buffer, bytesRead));
        }
    }

    /**
     * Completes once every part has finished OR once the first part failure is reported — whichever comes first — and
     * then returns the collected {@link CompletedPart}s in part-number order. The aggregated future is raced against
     * the session's abort signal so that the first reported error fails fast instead of waiting on the other parts.
     */
    private List<CompletedPart> joinAllInOrder(MultipartSession session) {
        CompletableFuture<Void> all = CompletableFuture
                .allOf(session.partFutures.toArray(new CompletableFuture[0]));
        try {
            // anyOf completes when every part has finished or when abortSignal fails, whichever
            // comes first.
            CompletableFuture.anyOf(all, session.abortSignal).join();
        } catch (CompletionException e) {
            // Prefers the recorded first failure over whatever exception anyOf surfaced.
            throw toCompletionException(session.firstFailure.get() == null ? e : session.firstFailure.get());
        }
        // Re-checked after the race so a failure recorded through fail is thrown even when the
        // race returned normally.
        Throwable failure = session.firstFailure.get();
        if (failure != null) {
            throw toCompletionException(failure);
        }
        List<CompletedPart> parts = new ArrayList<>(session.partFutures.size());
        for (CompletableFuture<CompletedPart> f : session.partFutures) {
            // All futures are finished at this point, so each join returns immediately.
            parts.add(f.join());
        }
        // CompleteMultipartUpload expects parts in ascending part-number order.
        parts.sort(Comparator.comparingInt(CompletedPart::partNumber));
        return parts;
    }

    private static CompletionException toCompletionException(Throwable t) {
        // Avoids wrapping a CompletionException a second time, so callers see the original cause
        // one level down.
        return t instanceof CompletionException ? (CompletionException) t : new CompletionException(t);
    }

    /** Shared state for a single multipart upload session. */
    private static final class MultipartSession {

        final String bucketName;

        final String key;

        final String uploadId;

        /**
         * Acquired in uploadPartAsync before each part starts and released in that part's
         * whenComplete callback, whether it succeeded or failed.
         */
        final Semaphore permits;

        /**
         * Plain ArrayList: only the uploading thread adds to it and reads it; the part callbacks
         * never touch it.
         */
        final List<CompletableFuture<CompletedPart>> partFutures = new ArrayList<>();

        /** First error observed on any part-upload attempt, if any. */
        final AtomicReference<Throwable> firstFailure = new AtomicReference<>();

        /**
         * Signal completed exactly once by {@link #fail(Throwable)} — raced against the aggregated parts future so the
         * pipeline cannot hang when a failing part is never followed by a matching completion.
         */
        final CompletableFuture<Void> abortSignal = new CompletableFuture<>();

        MultipartSession(String bucketName, String key, String uploadId, Semaphore permits) {
            this.bucketName = bucketName;
            this.key = key;
            this.uploadId = uploadId;
            this.permits = permits;
        }

        void fail(Throwable t) {
            // compareAndSet keeps only the first error and completes the signal once; later
            // failures are ignored.
            if (firstFailure.compareAndSet(null, t)) {
                abortSignal.completeExceptionally(t);
            }
        }
    }

    private void completeMultipartUpload(String bucketName, String key, String uploadId,
            List<CompletedPart> partETags) {
        CompleteMultipartUploadRequest completeRequest = CompleteMultipartUploadRequest.builder().bucket(bucketName)
                .key(key).uploadId(uploadId).multipartUpload(e -> e.parts(partETags).build()).build();

        // Blocks until S3 assembles the object; a failure here is thrown inside multipartUpload's
        // try block and so also leads to an abort.
        s3AsyncClient.completeMultipartUpload(completeRequest).join();
        log.debug("Multipart upload completed for: {}", key);
    }

    /**
     * Waits at most 30 seconds for the abort; abort errors and timeouts are only logged and never
     * replace the original error.
     */
    private void abortMultipartUpload(String bucketName, String key, String uploadId, Exception e) {
        try {
            s3AsyncClient.abortMultipartUpload(AbortMultipartUploadRequest.builder().bucket(bucketName).key(key)
                    .uploadId(uploadId).build()).get(30, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            log.warn("Interrupted while aborting multipart upload {}.", uploadId);
        } catch (Exception abortError) {
            log.warn("Failed to abort multipart upload {}: {}", uploadId, abortError.getMessage());
        }
        // When dieOnError is true, a ComponentException wrapping the original cause is thrown;
        // otherwise the abort is only logged and the method returns normally.
        if (configuration.isDieOnError()) {
            throw new ComponentException("Multipart upload aborted due to an error.", e);
        }
        log.error("Multipart upload aborted due to an error.");
    }

    private CompletableFuture<CompletedPart> uploadPartAsync(MultipartSession session, int partNumber, byte[] data,
            int length) throws InterruptedException {
        // Waits for a permit in one-second slices so that a failure reported meanwhile stops the
        // wait; the CompletionException thrown is a RuntimeException that multipartUpload catches.
        while (!session.permits.tryAcquire(1, TimeUnit.SECONDS)) {
            Throwable failure = session.firstFailure.get();
            if (failure != null) {
                throw toCompletionException(failure);
            }
        }
        // Only a short final part is copied: 3 MiB read into an 8 MiB buffer becomes a
        // 3,145,728-byte array.
        final byte[] payload = (length == data.length) ? data : Arrays.copyOf(data, length);

        UploadPartRequest uploadPartRequest = UploadPartRequest.builder().bucket(session.bucketName).key(session.key)
                .uploadId(session.uploadId).partNumber(partNumber).build();

        return s3AsyncClient.uploadPart(uploadPartRequest, AsyncRequestBody.fromBytes(payload))
                .whenComplete((resp, err) -> {
                    session.permits.release();
                    if (err != null) {
                        session.fail(err);
                    }
                })
                .thenApply(resp -> {
                    log.info("Uploaded part {} with ETag: {}", partNumber, resp.eTag());
                    return (CompletedPart) CompletedPart.builder().partNumber(partNumber).eTag(resp.eTag()).build();
                });
    }

    /**
     * Tags are collected in a HashSet, so tags equal under Tag.equals are sent once; with tagging
     * enabled and no tags listed, an empty tag set is still attached.
     */
    public void setTag(PutObjectRequest.Builder builder) {
        Set<Tag> tags = new HashSet<>();
        if (configuration.isSetObjectTags()) {
            for (ListObjectTag objectTag : configuration.getObjectTags()) {
                Tag build = Tag.builder().key(objectTag.getObjectTagKey()).value(objectTag.getObjectTagValue()).build();
                tags.add(build);
            }
            Tagging tagging = Tagging.builder().tagSet(tags).build();
            builder.tagging(tagging);
        }
    }

    private void setAcl(PutObjectRequest.Builder builder) {
        // Values not listed here fall to default and leave the ACL unset.
        switch (configuration.getCannedAccessControlList()) {
        case PRIVATE:
            builder.acl(ObjectCannedACL.PRIVATE);
            break;
        case PUBLIC_READ:
            builder.acl(ObjectCannedACL.PUBLIC_READ);
            break;
        case AUTHENTICATED_READ:
            builder.acl(ObjectCannedACL.AUTHENTICATED_READ);
            break;
        case AWS_EXEC_READ:
            builder.acl(ObjectCannedACL.AWS_EXEC_READ);
            break;
        case BUCKET_OWNER_READ:
            builder.acl(ObjectCannedACL.BUCKET_OWNER_READ);
            break;
        case BUCKET_OWNER_FULL_CONTROL:
            builder.acl(ObjectCannedACL.BUCKET_OWNER_FULL_CONTROL);
            break;
        default:
            break;
        }
    }

    /**
     * The resulting request is used by the single put and the file upload; the multipart path
     * recomputes the same settings in configureEncryption and configureObjectLock.
     */
    private void setEncryption(PutObjectRequest.Builder builder) {
        if (configuration.isEnableServerSideEncryption()) {
            log.debug("Server-side encryption enabled.");
            if (configuration.isEnableKms()) {
                if (StringUtils.isEmpty(configuration.getKmsId())) {
                    log.warn(i18n.warnNoKMSID());
                } else {
                    builder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
                    builder.ssekmsKeyId(configuration.getKmsId());
                    log.debug("KMS encryption enabled with KMS ID: {}", configuration.getKmsId());
                }
            } else {
                builder.serverSideEncryption(ServerSideEncryption.AES256);
                log.debug("AES256 encryption enabled.");
            }
        }
        if (configuration.isEnableObjectLock()) {
            log.debug("Object lock enabled with mode: {}", configuration.getRetentionMode());
            builder.objectLockMode(ObjectLockMode.valueOf(configuration.getRetentionMode().name()));
            Instant now = Instant.now();
            if (configuration.getRetentionPeriodType() == PutRetentionPeriodType.DAYS) {
                builder.objectLockRetainUntilDate(now.plus(Duration.ofDays(configuration.getRetentionPeriod())));
            } else if (configuration.getRetentionPeriodType() == PutRetentionPeriodType.YEARS) {
                ZonedDateTime zonedNow = now.atZone(ZoneId.systemDefault());
                ZonedDateTime years = zonedNow.plusYears(configuration.getRetentionPeriod());
                builder.objectLockRetainUntilDate(years.toInstant());
            }
        }
    }

    @PreDestroy
    public void release() {
        // Closing the stream also covers one taken from the context globals; close errors go
        // through the ExceptionHandler.
        if (sourceStream != null) {
            try {
                sourceStream.close();
            } catch (IOException e) {
                eh.onException(e);
            }
        }
        // Closes the client when no shared connection is injected, or when it is a dedicated client
        // rather than one of the datastore's shared clients.
        if ((this.connection == null || this.dedicatedClient) && this.s3AsyncClient != null) {
            s3AsyncClient.close();
        }
    }
}
