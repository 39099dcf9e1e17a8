/*
 * Sends each incoming record to an SQS queue as a message, taking the body, FIFO group and
 * deduplication ids from fixed columns and turning the other columns of the incoming schema into
 * message attributes. init resolves the region, client and queue URL before any record arrives.
 * onNext first rejects records without a body, then either sends one message at once and emits the
 * record with its MessageId added, or buffers a batch entry and emits the record unchanged.
 * Success and reject counters are shared by both paths and published to the runtime context in
 * release, which also sends any batch entries still buffered.
 */
package org.talend.components.sqs.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.sqs.dataset.SchemaInfo;
import org.talend.components.sqs.datastore.SqsDatastore;
import org.talend.components.sqs.service.I18nMessage;
import org.talend.components.sqs.service.SqsService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.ReturnVariables.ReturnVariable;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.BatchResultErrorEntry;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequestEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResponse;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResultEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageResponse;
import software.amazon.awssdk.utils.StringUtils;

@ReturnVariables({
        @ReturnVariable(value = "NB_LINE_SUCCESS", availability = ReturnVariable.AVAILABILITY.AFTER, type = Integer.class, description = "The amount of the success messages"),
        @ReturnVariable(value = "NB_LINE_REJECTED", availability = ReturnVariable.AVAILABILITY.AFTER, type = Integer.class, description = "The amount of the fail messages") })
@Slf4j
@Version(1)
@Processor(name = "Output")
@Icon(value = Icon.IconType.CUSTOM, custom = "Output")
@Documentation("SqsOutput.")
public class OutputProcessor implements Serializable {

    private static final long serialVersionUID = -3102404380223796397L;

    private final OutputConfiguration configuration;

    private transient I18nMessage i18n;

    private final SqsService service;

    @Connection
    private transient SqsDatastore connection;

    private transient SqsClient sqsClient;

    @Setter(AccessLevel.PACKAGE)
    @RuntimeContext
    private transient RuntimeContextHolder context;

    // Counters kept across all records; release writes the first two to the context under the same
    // names.
    private int NB_LINE_SUCCESS = 0;

    private int NB_LINE_REJECTED = 0;

    // Running record number, also used as the suffix of each batch entry id.
    private long NB_LINE = 0L;

    private transient ExceptionHandler eh;

    // Six-character random prefix for batch entry ids, so ids differ between processor instances.
    private String uuid = UUID.randomUUID().toString().substring(0, 6);

    private final RecordBuilderFactory recordBuilderFactory;

    private static final String MESSAGEGROUPID = "MessageGroupId";

    private static final String MESSAGEDEDUPLICATIONID = "MessageDeduplicationId";

    private static final String MESSAGEID = "MessageId";

    private transient String queueUrl;

    // Entries waiting to be sent; emptied after every send attempt in flushBatch.
    private List<SendMessageBatchRequestEntry> messageBuffer = new ArrayList<>();

    // Columns that are sent as message fields rather than as message attributes
    private final List<String> systemColumns = Arrays.asList(MESSAGEGROUPID, MESSAGEDEDUPLICATIONID, "Body");

    public OutputProcessor(@Option("configuration") final OutputConfiguration configuration, final SqsService service,
            I18nMessage i18n, RecordBuilderFactory recordBuilderFactory) {
        this.configuration = configuration;
        this.service = service;
        this.i18n = i18n;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    // The context must already be injected here, since both the exception handler and the tracker
    // value read it. A region found in the queue URL overrides the region on the dataset's
    // datastore.
    @PostConstruct
    public void init() {
        Optional<String> region = service.extractRegionFromSqsUrl(this.configuration.getDataset().getQueueName());
        if (region.isPresent()) {
            this.configuration.getDataset().getDatastore().setRegion(region.get());
        }
        this.eh = new ExceptionHandler(configuration.isDieOnError(), context);
        // An injected connection takes precedence over the dataset's own datastore; release closes
        // the client only when no connection was injected.
        SqsDatastore currentDatastore = (connection == null) ? this.configuration.getDataset().getDatastore() : connection;
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        sqsClient = service.createClient(currentDatastore);
        queueUrl = service.getQueueUrl(sqsClient, this.configuration.getDataset().getQueueName());
    }

    // Builds one batch entry from the record and sends the whole buffer once it reaches the
    // configured batch size.
    public void sendBatchMessage(final Record inputRecord) {
        NB_LINE++;
        SendMessageBatchRequestEntry.Builder builder = SendMessageBatchRequestEntry.builder();
        if (configuration.isUseFifo()) {
            log.debug(MESSAGEGROUPID + ": " + inputRecord.getString(MESSAGEGROUPID));
            builder.messageGroupId(inputRecord.getString(MESSAGEGROUPID));
            // Without content-based deduplication, a FIFO message needs an explicit deduplication
            // id taken from the record.
            if (!configuration.isUseDeduplication()) {
                builder.messageDeduplicationId(inputRecord.getString(MESSAGEDEDUPLICATIONID));
            }
        }
        builder.messageAttributes(getMessageAttributeValue(inputRecord));
        // Entry ids must be unique within a batch request; with prefix "ab12cd" and record number
        // 3 the id is "ab12cd3".
        builder.id(uuid + NB_LINE);
        SendMessageBatchRequestEntry entry = builder.messageBody(inputRecord.getString("Body")).build();
        messageBuffer.add(entry);
        if (messageBuffer.size() >= configuration.getBatchSize()) {
            flushBatch();
        }
    }

    // Sends all buffered entries in one request and counts the outcome per entry from the
    // response.
    public void flushBatch() {
        SendMessageBatchRequest sendMessageBatchRequest = SendMessageBatchRequest.builder().queueUrl(queueUrl)
                .entries(messageBuffer).build();
        // The handler either rethrows or yields a value; a null response means the whole request
        // failed without stopping the job.
        SendMessageBatchResponse sendMessageBatchResponse = eh.handle(() -> sqsClient.sendMessageBatch(sendMessageBatchRequest));
        if (sendMessageBatchResponse != null) {
            List<SendMessageBatchResultEntry> successful = sendMessageBatchResponse.successful();
            List<BatchResultErrorEntry> failed = sendMessageBatchResponse.failed();

            log.debug(successful.size() + " messages were sent successfully");
            for (SendMessageBatchResultEntry sendMessageBatchResultEntry : successful) {
                log.debug("<%=cid%> - Message Start: ");
                log.debug("<%=cid%> - " + MESSAGEID + ": " + sendMessageBatchResultEntry.messageId());
                log.debug("<%=cid%> - MD5OfBody: " + sendMessageBatchResultEntry.md5OfMessageBody());
                log.debug("<%=cid%> - Message End ");
            }
            NB_LINE_SUCCESS += successful.size();
            log.debug(failed.size() + " messages were sent failed");
            for (BatchResultErrorEntry batchResultErrorEntry : failed) {
                log.debug("<%=cid%> - Error row number: " + batchResultErrorEntry.id());
                log.debug("<%=cid%> - Error code: " + batchResultErrorEntry.code());
                log.debug("<%=cid%> - Error message: " + batchResultErrorEntry.message());
            }
            NB_LINE_REJECTED += failed.size();
        } else {
            // With no response there is no per-entry result, so every buffered entry counts as
            // rejected.
            NB_LINE_REJECTED += messageBuffer.size();
        }
        // The buffer is cleared even after a failed send, so failed entries are not retried.
        messageBuffer.clear();
    }

    // Maps every incoming-schema column except the body, group id and deduplication id columns to
    // an SQS message attribute keyed by its original column name.
    private Map<String, MessageAttributeValue> getMessageAttributeValue(final Record inputRecord) {
        Map<String, MessageAttributeValue> messageAttributes = new HashMap<>();
        if (configuration.getIncomingSchema() == null) {
            return messageAttributes;
        }
        for (SchemaInfo schemaInfo : configuration.getIncomingSchema()) {
            log.debug("schemaInfo" + schemaInfo);
            String originalDbColumnName = schemaInfo.getOriginalDbColumnName();
            // A column is skipped if either its label or its original name matches one of the
            // columns sent as message fields.
            if (systemColumns.contains(schemaInfo.getLabel()) || systemColumns.contains(originalDbColumnName)) {
                continue;
            }
            MessageAttributeValue.Builder builder = MessageAttributeValue.builder();
            // Integer, long and short columns become Number attributes, byte arrays become Binary,
            // and every other type is sent as a String.
            switch (schemaInfo.getTalendType()) {
            case "id_Integer":
            case "id_Long":
            case "id_Short":
                builder.dataType("Number");
                // Values are read from the record by the original column name, not by the label.
                builder.stringValue(inputRecord.getString(originalDbColumnName));
                break;
            case "id_byte[]":
                builder.dataType("Binary");
                SdkBytes sdkBytes = SdkBytes.fromByteArray(inputRecord.getBytes(originalDbColumnName));
                builder.binaryValue(sdkBytes);
                break;
            default:
                builder.dataType("String");
                builder.stringValue(inputRecord.getString(originalDbColumnName));
                break;
            }
            messageAttributes.put(originalDbColumnName, builder.build());
        }
        return messageAttributes;
    }

    // Returns false for a null record or an empty body when errors are not fatal, after logging
    // the message and setting it as the context's ERROR_MESSAGE; with dieOnError the same case
    // throws.
    public boolean checkBody(Record inputRecord) {
        if (inputRecord == null || StringUtils.isEmpty(inputRecord.getString("Body"))) {
            if (configuration.isDieOnError()) {
                throw new ComponentException(i18n.emptyBodyError());
            } else {
                log.error(i18n.emptyBodyError());
                context.set("ERROR_MESSAGE", i18n.emptyBodyError());
                return false;
            }
        }
        return true;
    }

    // Sends the record as one message and returns its MessageId, or empty when the handler gave no
    // response, updating the success or reject counter to match.
    public Optional<String> sendSingleMessage(final Record inputRecord) {
        NB_LINE++;
        SendMessageRequest.Builder builder = SendMessageRequest.builder();
        builder.messageAttributes(getMessageAttributeValue(inputRecord));
        builder.messageBody(inputRecord.getString("Body")).build();
        if (configuration.isUseFifo()) {
            builder.messageGroupId(inputRecord.getString("MessageGroupId"));
            if (!configuration.isUseDeduplication()) {
                builder.messageDeduplicationId(inputRecord.getString("MessageDeduplicationId"));
            }
        }
        // The queue URL is set only here, just before the request is built and sent.
        SendMessageResponse sendMessageResponse = eh
                .handle(() -> sqsClient.sendMessage(builder.queueUrl(queueUrl).build()));
        if (sendMessageResponse != null) {
            NB_LINE_SUCCESS++;
            return Optional.of(sendMessageResponse.messageId());
        }
        NB_LINE_REJECTED++;
        return Optional.empty();
    }

    // Records that fail the body check are dropped without being emitted.
    @ElementListener
    public void onNext(@Input final Record inputRecord, @Output final OutputEmitter<Record> outputEmitter) {
        if (!checkBody(inputRecord)) {
            return;
        }
        if (configuration.isUseBatchMode()) {
            sendBatchMessage(inputRecord);
            // In batch mode the record is emitted before its batch is sent, so it carries no
            // MessageId and is emitted even if the send later fails.
            outputEmitter.emit(inputRecord);
        } else {
            Optional<String> messageId = sendSingleMessage(inputRecord);
            if (messageId.isPresent()) {
                // Copies every entry of the input record into a new record and appends the
                // returned MessageId; a failed single send emits nothing.
                Record.Builder builder = recordBuilderFactory.newRecordBuilder();
                for (Schema.Entry entry : inputRecord.getSchema().getEntries()) {
                    builder.with(entry, inputRecord.get(Object.class, entry.getName()));
                }
                builder.withString("MessageId", messageId.get());
                outputEmitter.emit(builder.build());
            }
        }
    }

    // Sends any leftover buffered entries first, so a last batch smaller than the batch size is
    // still sent and counted before the counters are published.
    @PreDestroy
    public void release() {
        if (!messageBuffer.isEmpty()) {
            flushBatch();
        }
        context.set("NB_LINE_SUCCESS", NB_LINE_SUCCESS);
        context.set("NB_LINE_REJECTED", NB_LINE_REJECTED);
        if (connection == null) {
            if (sqsClient != null) {
                sqsClient.close();
            }
        }
    }
}
