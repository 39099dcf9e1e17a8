package org.talend.components.s3.service;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.s3.datastore.CheckMethod;
import org.talend.components.s3.datastore.MultipartSettings;
import org.talend.components.s3.datastore.S3Datastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.connection.CloseConnection;
import org.talend.sdk.component.api.service.connection.CloseConnectionObject;
import org.talend.sdk.component.api.service.connection.CreateConnection;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.utils.SdkAutoCloseable;

@Service
@Slf4j
public class S3Service {

    public static final String TALEND_AWS_TRACKER = "TALEND_AWS_TRACKER";

    public static final String DEFAULT = "DEFAULT";

    /**
     * Returns the cached client when its multipart settings ({@code cachedSettings}) equal the requested ones,
     * otherwise builds a new one via {@code factory} and, when {@code cacheWriter} is given, stores it through it.
     * Client construction failures are routed through {@link ExceptionHandler}; {@code null} is returned when it does
     * not throw.
     */
    private <T> T getOrCreate(final T cached, final MultipartSettings cachedSettings, final MultipartSettings requested,
            final ClientFactory<T> factory, final Consumer<T> cacheWriter, final boolean dieOnError) {
        // A null settings pair on both sides matches, so the sync client, which passes null for
        // both, is always reused once cached.
        if (cached != null && Objects.equals(cachedSettings, requested)) {
            return cached;
        }
        // Reaching here with a non-null cached client means only the settings differ; the fresh
        // client is returned alongside the cached one, which stays in place unless cacheWriter
        // replaces it.
        if(cached != null) {
            log.debug("Cached S3 client multipart settings ({}) differ from the requested ones ({}), building a dedicated client.",
                        cachedSettings, requested);
        }

        try {
            final T fresh = factory.create();
            if (cacheWriter != null) {
                cacheWriter.accept(fresh);
            }
            return fresh;
        } catch (final Exception e) {
            // ExceptionHandler decides whether to rethrow based on dieOnError; when it does not
            // throw, callers receive null and must handle it.
            new ExceptionHandler(dieOnError, null).onException(e);
            return null;
        }
    }

    @CreateConnection
    public S3Datastore createConnection(@Option("configuration") final S3Datastore datastore)
            throws ComponentException {

        if (datastore.isCheckAccessibility()) {
            final boolean enableAccelerate = datastore.isEnableAccelerate();
            // Acceleration is turned off only for the accessibility probe and restored afterwards;
            // if the check throws, the flag stays false on the datastore.
            datastore.setEnableAccelerate(false);
            // Passing dieOnError as true makes a construction failure raise rather than return
            // null before the probe runs.
            final S3Client s3SyncClient = getSyncClient(datastore, false, true);
            checkConnection(s3SyncClient, datastore.getCheckMethod());
            datastore.setEnableAccelerate(enableAccelerate);
            // Release and forget the sync client used for the accessibility check
            Optional.ofNullable(datastore.getS3SyncClient()).ifPresent(SdkAutoCloseable::close);
            datastore.setS3SyncClient(null);
        }

        return datastore;
    }

    public S3Client getSyncClient(final S3Datastore datastore, final boolean crossRegionAccessEnabled,
            final boolean dieOnError) {
        // The sync client has no multipart settings, so it is cached on first build and reused on
        // every later call.
        return getOrCreate(datastore.getS3SyncClient(), null, null,
                () -> {
                    S3Client localS3SyncClient;
                    if (datastore.isClientSideEncrypt()) {
                        localS3SyncClient = new S3ClientSideEncryptionProvider(datastore)
                                .buildSyncClient(crossRegionAccessEnabled);
                    } else {
                        localS3SyncClient = new S3ClientProvider(datastore).createSyncS3Client(crossRegionAccessEnabled);
                    }
                    log.info("S3 client class: {}", localS3SyncClient.getClass().getName());
                    return localS3SyncClient;
                }, datastore::setS3SyncClient, dieOnError);
    }

    /**
     * Same as {@link #getCRTAsyncClient(S3Datastore, boolean, boolean, MultipartSettings)} with
     * {@link MultipartSettings#UNSET}.
     */
    public S3AsyncClient getCRTAsyncClient(final S3Datastore datastore, final boolean crossRegionAccessEnabled,
            final boolean dieOnError) {
        return getCRTAsyncClient(datastore, crossRegionAccessEnabled, dieOnError, MultipartSettings.UNSET);
    }

    /**
     * Returns the CRT based asynchronous S3 client. The cached client is reused when its multipart settings match the
     * requested ones; otherwise a new client is built, and it only replaces the cached one when nothing was cached yet
     * or the requested settings are {@link MultipartSettings#UNSET}.
     */
    public S3AsyncClient getCRTAsyncClient(final S3Datastore datastore, final boolean crossRegionAccessEnabled,
            final boolean dieOnError, final MultipartSettings requested) {
        final MultipartSettings cachedSettings = datastore.getS3CRTAsyncClientSettings();
        final S3AsyncClient cached = datastore.getS3CRTAsyncClient();

        // A client built for explicit (non-UNSET) settings does not replace an already cached client.
        final boolean skipCaching = cached != null && !MultipartSettings.UNSET.equals(requested);

        return getOrCreate(cached, cachedSettings, requested,
                () -> new S3ClientProvider(datastore).createAsyncCrtS3Client(crossRegionAccessEnabled,
                        requested.getThreshold(), requested.getPartSize()), skipCaching ? null : client -> {
                    log.debug("S3 CRT client class: {}", client.getClass().getName());
                    datastore.setS3CRTAsyncClient(client);
                    // Client and settings are stored together so the next equality check compares
                    // against the settings this client was built with.
                    datastore.setS3CRTAsyncClientSettings(requested);
                }, dieOnError);
    }

    /** Same as {@link #getAsyncClient(S3Datastore, boolean, MultipartSettings)} with {@link MultipartSettings#UNSET}. */
    public S3AsyncClient getAsyncClient(final S3Datastore datastore, final boolean dieOnError) {
        return getAsyncClient(datastore, dieOnError, MultipartSettings.UNSET);
    }

    /**
     * Returns the asynchronous S3 client, built with the given multipart threshold and part size. The cached client is
     * reused when its multipart settings match the requested ones; otherwise a new client is built, and it only
     * replaces the cached one when nothing was cached yet or the requested settings are {@link MultipartSettings#UNSET}.
     */
    public S3AsyncClient getAsyncClient(final S3Datastore datastore, final boolean dieOnError,
            final MultipartSettings requested) {
        final MultipartSettings cachedSettings = datastore.getS3AsyncClientSettings();
        final S3AsyncClient cached = datastore.getS3AsyncClient();

        // Same rule as the CRT client: an explicitly configured client never replaces one already
        // cached.
        final boolean skipCaching = cached != null && !MultipartSettings.UNSET.equals(requested);

        return getOrCreate(cached, cachedSettings, requested,
                () -> buildAsyncClient(datastore, requested.getThreshold(), requested.getPartSize()), skipCaching ? null : client -> {
                    log.debug("S3 client class: {}", client.getClass().getName());
                    datastore.setS3AsyncClient(client);
                    datastore.setS3AsyncClientSettings(requested);
                }, dieOnError);
    }

    private S3AsyncClient buildAsyncClient(final S3Datastore datastore, final long multipartThresholdBytes,
            final long partSizeBytes) throws Exception {
        // Client-side encryption ignores the multipart threshold and part size.
        if (datastore.isClientSideEncrypt()) {
            return new S3ClientSideEncryptionProvider(datastore).buildAsyncClient();
        }
        return new S3ClientProvider(datastore).createAsyncS3Client(multipartThresholdBytes, partSizeBytes);
    }

    private void checkConnection(final S3Client s3Client, final CheckMethod checkMethod) {
        // A fixed probe bucket name is used; the call only needs to reach the service and
        // authenticate, not find a real bucket.
        String bucketName = "Check-Connection-Only";

        try {
            if (checkMethod == CheckMethod.BUCKET_CONFIGURATION) {
                s3Client.getBucketLogging((request) -> request.bucket(bucketName));
            } else {
                s3Client.getBucketAcl((request) -> request.bucket(bucketName));
            }
        } catch (S3Exception e) {
            // Authentication and permission errors still propagate, while a missing probe bucket
            // or a 400 status means the endpoint answered.
            if (e instanceof NoSuchBucketException || e.statusCode() == 400) {
                // The probe bucket need not exist; a missing bucket or a 400 status is accepted.
                return;
            }
            throw e;
        }
    }

    @CloseConnection
    public CloseConnectionObject closeConn(@Option("configuration") final S3Datastore datastore) {
        return new CloseConnectionObject() {

            @Override
            public boolean close() throws ComponentException {
                Object connection = getConnection();
                log.debug("Closing S3 connection " + connection);
                // Clients built with skipCaching are not stored on the datastore and so are not
                // closed here.
                Optional.ofNullable(datastore.getS3CRTAsyncClient()).ifPresent(SdkAutoCloseable::close);
                Optional.ofNullable(datastore.getS3AsyncClient()).ifPresent(SdkAutoCloseable::close);
                Optional.ofNullable(datastore.getS3SyncClient()).ifPresent(SdkAutoCloseable::close);
                return true;
            }
        };
    }

    @HealthCheck("CheckConnection")
    public HealthCheckStatus validateDataStore(@Option final S3Datastore datastore) {
        // Unlike createConnection, acceleration is not disabled here and the client stays cached
        // on the datastore after the check.
        S3Client client = getSyncClient(datastore, false, true);
        try {
            checkConnection(client, datastore.getCheckMethod());
        } catch (Exception e) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, e.getMessage());
        }
        return new HealthCheckStatus(HealthCheckStatus.Status.OK, "Connection successful");
    }
}
