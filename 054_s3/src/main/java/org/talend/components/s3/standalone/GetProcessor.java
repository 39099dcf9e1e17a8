/*
 * Fetches one S3 object in one of two ways: it saves the whole object to a local file through
 * S3TransferManager, or it runs an S3 Select SQL query and writes the result records to that file
 * or exposes them as an input stream in the runtime context. init picks the datastore and builds
 * the async client and the ExceptionHandler. If client-side encryption is requested but a HEAD
 * call shows the object is not encrypted, init rebuilds the client from a copy with encryption
 * off. run sends the chosen path through the handler, and release closes the client when this step
 * owns it.
 */
package org.talend.components.s3.standalone;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.s3.datastore.S3Datastore;
import org.talend.components.s3.service.I18nMessage;
import org.talend.components.s3.service.S3Service;
import org.talend.components.s3.tableenum.GetCsvConfig;
import org.talend.components.s3.tableenum.GetOutputCsvConfig;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.CSVInput;
import software.amazon.awssdk.services.s3.model.CSVOutput;
import software.amazon.awssdk.services.s3.model.CompressionType;
import software.amazon.awssdk.services.s3.model.ContinuationEvent;
import software.amazon.awssdk.services.s3.model.EndEvent;
import software.amazon.awssdk.services.s3.model.ExpressionType;
import software.amazon.awssdk.services.s3.model.FileHeaderInfo;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.InputSerialization;
import software.amazon.awssdk.services.s3.model.JSONInput;
import software.amazon.awssdk.services.s3.model.JSONOutput;
import software.amazon.awssdk.services.s3.model.OutputSerialization;
import software.amazon.awssdk.services.s3.model.Progress;
import software.amazon.awssdk.services.s3.model.ProgressEvent;
import software.amazon.awssdk.services.s3.model.RecordsEvent;
import software.amazon.awssdk.services.s3.model.SelectObjectContentRequest;
import software.amazon.awssdk.services.s3.model.SelectObjectContentResponseHandler;
import software.amazon.awssdk.services.s3.model.Stats;
import software.amazon.awssdk.services.s3.model.StatsEvent;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.transfer.s3.model.FileDownload;

/**
 * The RECORDS_INPUTSTREAM variable is set only when S3 Select runs in input-stream mode, and only
 * once at least one records event arrives.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "Get")
@DriverRunner(name = "Get")
@ReturnVariables.ReturnVariable(value = "RECORDS_INPUTSTREAM", availability = ReturnVariables.ReturnVariable.AVAILABILITY.AFTER, type = Object.class, description = "Record input stream")
@Documentation("Downloads an object from Amazon S3 to the local filesystem.")
@Slf4j
public class GetProcessor implements Serializable {

    private final GetProcessorConfiguration configuration;

    private transient S3Service service;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    @Connection
    private transient S3Datastore connection;

    /**
     * Copy of the datastore with client-side encryption off. When it is non-null, the current
     * client was built here, so release must close it even if a connection was injected.
     */
    private transient S3Datastore clone;

    private transient S3AsyncClient s3AsyncClient;

    private transient I18nMessage i18n;

    /**
     * Shared by init, isEncrypted, the download path and run, so it must be created before the
     * first S3 call.
     */
    private transient ExceptionHandler eh;

    public GetProcessor(@Option("configuration") final GetProcessorConfiguration configuration, final S3Service service,
            I18nMessage i18n) {
        this.configuration = configuration;
        this.service = service;
        this.i18n = i18n;
    }

    @PostConstruct
    public void init() {
        log.debug("Initializing GetProcessor with configuration: {}", configuration);
        S3Datastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        // Created before the client because isEncrypted, called just below, reports HEAD failures
        // through it.
        eh = new ExceptionHandler(configuration.isDieOnError(), context);
        s3AsyncClient = service.getAsyncClient(currentDatastore, configuration.isDieOnError());

        // The HEAD request in isEncrypted uses the client that was just built, with encryption
        // still on.
        if (currentDatastore.isClientSideEncrypt() && !isEncrypted()) {
            // clone is still null here, so this closes the first client only when no connection
            // was injected. A client tied to an injected connection stays open and is simply
            // replaced.
            release();
            log.warn(i18n.warnDisabledClientSideEncrypt());
            // A copy is changed so that the injected connection or the dataset's datastore keeps
            // its own encryption setting.
            clone = new S3Datastore(currentDatastore);
            clone.setClientSideEncrypt(false);
            // From now on clone is non-null, which makes release close this client.
            s3AsyncClient = service.getAsyncClient(clone, configuration.isDieOnError());
        }
    }

    @RunAtDriver
    public void run() {
        if (s3AsyncClient == null) {
            // Without a client neither path can run, so the step does nothing.
            return;
        }
        if (configuration.isUseSelect()) {
            eh.handle(this::doS3Select);
        } else {
            eh.handle(this::doDownloadWithS3TransferManager);
        }
    }

    /**
     * Returns false only when HEAD succeeds and the metadata has none of the three listed keys. A
     * thrown exception or a null response counts as encrypted, so init then keeps client-side
     * encryption on.
     */
    public boolean isEncrypted() {
        HeadObjectRequest headRequest = HeadObjectRequest.builder().bucket(configuration.getBucket())
                .key(configuration.getKey()).build();

        HeadObjectResponse headResponse = null;
        try {
            // exceptionally passes the failure to eh and turns it into a null response. If
            // onException rethrows, join throws instead, and the catch below returns true.
            headResponse = s3AsyncClient.headObject(headRequest).exceptionally(e -> {
                eh.onException(e);
                return null;
            }).join();
        } catch (Exception e) {
            return true;
        }

        if (headResponse != null) {
            Map<String, String> metadata = headResponse.metadata();
            if (!metadata.containsKey("x-amz-3") && !metadata.containsKey("x-amz-key-v2")
                    && !metadata.containsKey("x-amz-key")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The transfer manager is built on the current client, so it uses whichever encryption setting
     * init settled on.
     */
    public void doDownloadWithS3TransferManager() {
        log.info("Starting file download from S3 bucket: {}", configuration.getBucket());
        S3TransferManager transferManager = S3TransferManager.builder().s3Client(s3AsyncClient).build();
        log.debug("S3TransferManager initialized.");

        // creating the directory hierarchy would be necessary
        try {
            // normalize runs before getParent; for example "out/../data/a.csv" becomes
            // "data/a.csv" with parent "data". A bare file name has a null parent, so no directory
            // is created.
            Path parent = Paths.get(configuration.getFile()).normalize().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
        } catch (IOException e) {
            // A directory failure goes to eh. If eh does not throw, the download is still
            // attempted and fails on its own if the folder is missing.
            eh.onException(e);
        }

        DownloadFileRequest downloadFileRequest = DownloadFileRequest.builder()
                .getObjectRequest(b -> b.bucket(configuration.getBucket()).key(configuration.getKey()))
                .destination(Paths.get(configuration.getFile())).build();
        log.debug("DownloadFileRequest created for key: {}", configuration.getKey());

        FileDownload downloadFile = transferManager.downloadFile(downloadFileRequest);

        // join blocks until the file is fully written; a download failure reaches eh, and null
        // stands in for the result.
        downloadFile.completionFuture().exceptionally(e -> {
            eh.onException(e);
            return null;
        }).join();
    }

    /**
     * Runs the configured SQL against the object. The request pairs the input format the object is
     * read as with the output format the records are returned in.
     */
    public void doS3Select() {
        log.info("Executing S3 Select with query: {}", configuration.getQuery());
        String sqlExpression = configuration.getQuery();

        InputSerialization inputSerialization = getInputSerialization();

        OutputSerialization outputSerialization = getOutputSerialization();

        SelectObjectContentRequest selectRequest = SelectObjectContentRequest.builder().bucket(configuration.getBucket())
                .key(configuration.getKey()).expression(sqlExpression).expressionType(ExpressionType.SQL)
                .inputSerialization(inputSerialization).outputSerialization(outputSerialization).build();

        // One instance per run, shared by every handler callback, so the records-event count and
        // stream list start empty on each call.
        EventStreamInfo eventStreamInfo = new EventStreamInfo();

        CompletableFuture<Void> future = s3AsyncClient.selectObjectContent(selectRequest, buildResponseHandler(eventStreamInfo));

        // Logging only; join below still rethrows any failure, so it reaches the eh.handle call in
        // run.
        future.whenComplete((res, err) -> {
            if (err != null) {
                log.error("Error during S3 Select: {}", err.getMessage(), err);
            } else {
                log.info("S3 Select completed. Output saved to: {}", configuration.getFile());
            }
        });

        future.join(); // Wait for completion
        log.debug("S3 Select process finished.");
    }

    /**
     * Describes how S3 Select reads the object. CSV takes the optional advanced parameters plus
     * header handling, field delimiter and compression, and JSON takes its document type plus
     * compression. Parquet is set with no options and no compression, and any other type throws.
     */
    public InputSerialization getInputSerialization() {
        InputSerialization inputSerialization;
        switch (configuration.getFileType()) {
        case CSV:
            CSVInput.Builder builder = CSVInput.builder();

            if (configuration.isAdvanceCsv()) {
                // Each row sets one CSV parameter, and rows with a null value are skipped. With
                // Boolean.valueOf, the text "true" in any case gives true, and any other text such
                // as "yes" gives false.
                for (GetCsvConfig getCsvConfig : configuration.getCsvConfiguration()) {
                    switch (getCsvConfig.getCsvParameter()) {
                    case COMMENTS:
                        Optional.ofNullable(getCsvConfig.getValue()).ifPresent(builder::comments);
                        break;
                    case ALLOWQUOTEDRECORDDELIMITER:
                        Optional.ofNullable(getCsvConfig.getValue()).map(Boolean::valueOf)
                                .ifPresent(builder::allowQuotedRecordDelimiter);
                        break;
                    case QUOTECHARACTER:
                        Optional.ofNullable(getCsvConfig.getValue()).ifPresent(builder::quoteCharacter);
                        break;
                    case RECORDDELIMITER:
                        Optional.ofNullable(getCsvConfig.getValue()).ifPresent(builder::recordDelimiter);
                        break;
                    case QUOTEESCAPECHARACTER:
                        Optional.ofNullable(getCsvConfig.getValue()).ifPresent(builder::quoteEscapeCharacter);
                        break;
                    default:
                        break;
                    }
                }
            }

            // Enum valueOf needs the configured value to match a constant name exactly; any other
            // text throws IllegalArgumentException.
            CSVInput csvInput = builder.fileHeaderInfo(FileHeaderInfo.valueOf(configuration.getHeaderType().getValue()))
                    .fieldDelimiter(configuration.getFieldSeparator()).build();
            inputSerialization = InputSerialization.builder().csv(csvInput)
                    .compressionType(CompressionType.valueOf(configuration.getCompressedType().getValue())).build();
            break;
        case JSON:
            inputSerialization = InputSerialization.builder()
                    .json(JSONInput.builder().type(configuration.getJsonType().getValue()).build())
                    .compressionType(CompressionType.valueOf(configuration.getCompressedType().getValue())).build();
            break;
        case APACHE_PARQUET:
            inputSerialization = InputSerialization.builder().parquet(e -> e.build()).build();
            break;
        default:
            // Any file type other than CSV, JSON or Parquet stops the step with a localized
            // message.
            throw new ComponentException(i18n.unsupportedFileType(configuration.getFileType().getValue()));
        }
        return inputSerialization;
    }

    /**
     * Describes how S3 Select returns records. With output configuration on, the chosen output
     * type decides, and jsonOutputConfigurer is used only for JSON output. With it off, the format
     * follows the input file type.
     */
    public OutputSerialization getOutputSerialization() {
        Consumer<JSONOutput.Builder> jsonOutputConfigurer = builder -> builder
                .recordDelimiter(configuration.getJsonRecordDelimiter()).build();

        OutputSerialization outputSerialization;
        if (configuration.isConfigOutput()) {
            switch (configuration.getOutputType()) {
            case CSV:
                CSVOutput.Builder builder = CSVOutput.builder();
                // Each row sets one output CSV parameter, and null values are skipped; with no
                // rows, the builder keeps the service defaults.
                for (GetOutputCsvConfig getCsvConfig : configuration.getOutputCsvConfig()) {
                    switch (getCsvConfig.getCsvParameter()) {
                    case QUOTEFIELDS:
                        Optional.ofNullable(getCsvConfig.getValue()).ifPresent(builder::quoteFields);
                        break;
                    case FIELDDELIMITER:
                        Optional.ofNullable(getCsvConfig.getValue()).ifPresent(builder::fieldDelimiter);
                        break;
                    case QUOTECHARACTER:
                        Optional.ofNullable(getCsvConfig.getValue()).ifPresent(builder::quoteCharacter);
                        break;
                    case RECORDDELIMITER:
                        Optional.ofNullable(getCsvConfig.getValue()).ifPresent(builder::recordDelimiter);
                        break;
                    case QUOTEESCAPECHARACTER:
                        Optional.ofNullable(getCsvConfig.getValue()).ifPresent(builder::quoteEscapeCharacter);
                        break;
                    default:
                        break;
                    }
                }
                CSVOutput csvOutput = builder.build();
                outputSerialization = OutputSerialization.builder().csv(csvOutput).build();
                break;
            case JSON:
                outputSerialization = OutputSerialization.builder().json(jsonOutputConfigurer).build();
                break;
            default:
                throw new ComponentException(i18n.unsupportedFileType(configuration.getFileType().getValue()));
            }
        } else {
            switch (configuration.getFileType()) {
            case CSV:
            // With no output configuration, Parquet input is returned as CSV with default
            // settings, just like CSV input.
            case APACHE_PARQUET:
                // For CSV and Parquet files without specific output configuration
                outputSerialization = OutputSerialization.builder().csv((Consumer<CSVOutput.Builder>) b -> b.build())
                        .build();
                break;
            case JSON:
                // For JSON files without specific output configuration
                outputSerialization = OutputSerialization.builder().json(b -> b.build()).build();
                break;
            default:
                throw new ComponentException(i18n.unsupportedFileType(configuration.getFileType().getValue()));
            }
        }
        return outputSerialization;
    }

    /**
     * Builds the handler that consumes the S3 Select event stream. Records events either update
     * the RECORDS_INPUTSTREAM context value or write to the local file; continuation and stats
     * events update eventStreamInfo; progress and end events are only logged.
     */
    SelectObjectContentResponseHandler buildResponseHandler(EventStreamInfo eventStreamInfo) {
        SelectObjectContentResponseHandler.Visitor visitor = SelectObjectContentResponseHandler.Visitor.builder()
                .onRecords((RecordsEvent r) -> {
                    log.debug("Record event received.");
                    // In stream mode each records event replaces the context value with a stream
                    // over the payloads of all events received so far in this run.
                    if (configuration.isGlobalMapInputStream()) {
                        // Example: after the third records event, the published stream reads
                        // payloads one, two and three in that order.
                        InputStream inputStream = eventStreamInfo.addRecordStream(r.payload().asInputStream());
                        context.set("RECORDS_INPUTSTREAM", inputStream);
                    } else {
                        // File mode reads each payload fully into memory before writing it.
                        byte[] byteArray = r.payload().asByteArray();
                        // The first records event truncates the file, later ones append to it
                        boolean append = eventStreamInfo.getCountOnRecordsCalled() > 0;
                        try (FileOutputStream fos = new FileOutputStream(configuration.getFile(), append)) {
                            fos.write(byteArray);
                        } catch (IOException e) {
                            // Wrapped unchecked so it can leave the callback, because Visitor
                            // callbacks cannot throw IOException.
                            throw new ComponentException(e);
                        }
                    }
                    // Counted in both modes, but only file mode reads the count.
                    eventStreamInfo.incrementOnRecordsCalled();
                }).onCont((ContinuationEvent ce) -> {
                    log.debug("Continuation event received.");
                    eventStreamInfo.incrementContinuationEvents();
                }).onProgress((ProgressEvent pe) -> {
                    Progress progress = pe.details();
                    log.info("Progress event received: bytesScanned={}, bytesProcessed={}, bytesReturned={}",
                            progress.bytesScanned(), progress.bytesProcessed(), progress.bytesReturned());
                }).onEnd((EndEvent ee) -> {
                    log.info("End event received.");
                }).onStats((StatsEvent se) -> {
                    log.info("Stats event received.");
                    // Only the latest stats event is kept; an earlier one is replaced.
                    eventStreamInfo.addStats(se.details());
                }).build();

        return SelectObjectContentResponseHandler.builder().subscriber(visitor).build();
    }

    /**
     * Closes the client when no connection was injected or when init built one from the clone. A
     * client tied only to an injected connection stays open.
     */
    @PreDestroy
    public void release() {
        // Close the S3AsyncClient if it was created within this processor.
        if ((connection == null || clone != null) && s3AsyncClient != null) {
            s3AsyncClient.close();
        }
    }

    /**
     * Tracks one S3 Select run: records-event and continuation counts, the last stats, and the
     * record payload streams in arrival order.
     */
    class EventStreamInfo {

        /**
         * Read by the records handler to choose between truncating and appending.
         */
        private Integer countOnRecordsCalled = 0;

        private Integer countContinuationEvents = 0;

        private Stats stats;

        /**
         * Keeps every payload stream received, so each new context value can replay them all from
         * the start.
         */
        private final List<InputStream> recordStreams = new ArrayList<>();

        InputStream addRecordStream(InputStream in) {
            recordStreams.add(in);
            // The list is copied before it is enumerated, so adding a payload later never changes
            // a stream that was already handed out.
            return new SequenceInputStream(Collections.enumeration(new ArrayList<>(recordStreams)));
        }

        void incrementOnRecordsCalled() {
            countOnRecordsCalled++;
        }

        void incrementContinuationEvents() {
            countContinuationEvents++;
        }

        void addStats(Stats stats) {
            this.stats = stats;
        }

        public Integer getCountOnRecordsCalled() {
            return countOnRecordsCalled;
        }

        public Integer getCountContinuationEvents() {
            return countContinuationEvents;
        }

        public Stats getStats() {
            return stats;
        }
    }
}
