/*
 * Reads messages from an SQS queue and turns each one into a record. init resolves the region,
 * error handler, client and queue URL, then fetches a first batch into an in-memory buffer. next
 * polls that buffer, converts the message, and deletes it by receipt handle if deletion is on. It
 * refills the buffer first when deletion and read-all are both on. A null record from next ends
 * the input once the buffer is empty and no refill applies. At release the client is closed only
 * if it was built here rather than supplied through a connection.
 */
package org.talend.components.sqs.source;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.sqs.dataset.SchemaInfo;
import org.talend.components.sqs.datastore.SqsDatastore;
import org.talend.components.sqs.service.SqsService;
import org.talend.sdk.component.api.component.Icon;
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

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.MessageSystemAttributeName;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.utils.StringUtils;

@Slf4j
@Documentation("Input.")
@Version()
@Emitter(name = "Input", optionalRow = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "Input")
public class InputEmitter implements Serializable {

  private final InputConfiguration configuration;

  private final SqsService service;

  private final RecordBuilderFactory recordBuilderFactory;

  @Connection
  private transient SqsDatastore connection;

  private transient SqsClient sqsClient;

  /**
   * FIFO buffer of messages that have been received but not yet emitted. receiveMessages appends a
   * whole batch, and next removes one message per call.
   */
  private transient Queue<Message> queue = new ArrayDeque<>();

  @RuntimeContext
  @Setter(
          value = AccessLevel.PACKAGE
  )
  private transient RuntimeContextHolder context;

  private transient ExceptionHandler eh;

  private transient String queueUrl;

  /**
   * These columns are always filled from the message itself. Schema entries that match one of them
   * by label or original name are skipped when user attributes are copied.
   */
  private final List<String> systemColumns =
          Arrays.asList("MessageId", "ReceiptHandle", "MD5OfBody", "Body");

  public InputEmitter(@Option("configuration") final InputConfiguration configuration, final SqsService service,
          RecordBuilderFactory recordBuilderFactory) {
    this.configuration = configuration;
    this.service = service;
    this.recordBuilderFactory = recordBuilderFactory;
  }

  @PostConstruct
  public void init() {
    // A region parsed from the queue name replaces the datastore's region before the client is
    // created.
    Optional<String> region =
            service.extractRegionFromSqsUrl(configuration.getDataset().getQueueName());
    if (region.isPresent()) {
      configuration.getDataset().getDatastore().setRegion(region.get());
    }
    eh = new ExceptionHandler(configuration.isDieOnError(), context);
    // An injected connection takes precedence over the dataset's own datastore.
    SqsDatastore currentDatastore =
            connection == null ? configuration.getDataset().getDatastore() : connection;
    // The cast picks the Object overload of String.valueOf, which turns a missing global into the
    // text "null".
    currentDatastore.setTalendVersion(String.valueOf((Object) context.getGlobal("TALEND_AWS_TRACKER")));
    sqsClient = service.createClient(currentDatastore);
    queueUrl =
            service.getQueueUrl(sqsClient, configuration.getDataset().getQueueName());

    // The first batch is fetched here so the first next call can emit without a round trip. If
    // this batch is empty and no refill applies, that first call already returns null.
    receiveMessages();
  }

  @Producer
  public Record next() {
    // A refill happens only when delete and read-all are both on and the buffer is empty. For
    // example, with maxNumberMessages 10 and 25 messages waiting, a batch is fetched each time the
    // buffer drains. This continues until a receive returns nothing, and then poll yields null.
    if (configuration.isDelMessages() && configuration.isReadAllMessages() && queue.isEmpty()) {
      receiveMessages();
    }
    Message message = queue.poll();
    // A null message from an empty buffer gives a null record, which ends the emitter.
    // deleteMessage also ignores null.
    Record item = convertMessageToRecord(message);
    // Deletion comes after conversion, so a message is removed from SQS only once its record is
    // built. A conversion exception, such as a non-numeric value in an integer attribute, leaves
    // the message on the queue.
    if (configuration.isDelMessages()) {
      deleteMessage(message);
    }
    return item;
  }

  private void receiveMessages() {
    // A null result from the exception handler is treated like an empty receive, so the buffer is
    // left unchanged.
    List<Message> messages = eh.handle(
            () ->
                    sqsClient.receiveMessage(receiveMessageRequest()).messages());
    if (messages == null || messages.isEmpty()) {
      log.info("No more messages in the queue.");
      return;
    }
    queue.addAll(messages);
  }

  /**
   * Optional settings are added only when their toggle is on; otherwise they are left out of the
   * request.
   */
  private ReceiveMessageRequest receiveMessageRequest() {
    ReceiveMessageRequest.Builder receiveMessageRequest =
            ReceiveMessageRequest.builder()
            .queueUrl(queueUrl)
            .maxNumberOfMessages(configuration.getMaxNumberMessages());
    // Asks for every system attribute. These are later copied as string columns named by the
    // attribute enum's text.
    if (configuration.isReadAttributes()) {
      receiveMessageRequest.messageSystemAttributeNames(MessageSystemAttributeName.ALL);
    }
    if (configuration.isReadUserAttributes()) {
      // "All" asks for every user attribute. The output schema then decides which of them become
      // columns.
      receiveMessageRequest.messageAttributeNames("All");
    }
    if (configuration.isSetVisibilityTimeout()) {
      receiveMessageRequest.visibilityTimeout(configuration.getVisibilityTimeout());
    }
    if (configuration.isSetWaitTime()) {
      receiveMessageRequest.waitTimeSeconds(configuration.getWaitTime());
    }
    return receiveMessageRequest.build();
  }

  private Record convertMessageToRecord(Message message) {
    if (message == null) {
      return null;
    }
    org.talend.sdk.component.api.record.Record.Builder recordBuilder =
            recordBuilderFactory.newRecordBuilder();
    recordBuilder.withString("MessageId", message.messageId());
    recordBuilder.withString("ReceiptHandle", message.receiptHandle());
    recordBuilder.withString("MD5OfBody", message.md5OfBody());
    recordBuilder.withString("Body", message.body());
    // The option must be on and the message must carry attributes. System attributes are added
    // after the four fixed columns.
    if (configuration.isReadAttributes() && message.hasAttributes()) {
      Map<MessageSystemAttributeName, String> systemAttributes = message.attributes();
      for (Map.Entry<MessageSystemAttributeName, String> attrEntry :
              systemAttributes.entrySet()) {
        recordBuilder.withString(attrEntry.getKey().toString(), attrEntry.getValue());
      }
    }
    if (configuration.isReadUserAttributes() && message.hasMessageAttributes()) {
      getMessageAttributeValue(message, recordBuilder);
    }
    return recordBuilder.build();
  }

  /**
   * Walks the output schema rather than the message, so user attributes with no schema entry are
   * dropped.
   */
  private void getMessageAttributeValue(Message message, Record.Builder recordBuilder) {
    Map<String, MessageAttributeValue> messageAttributes = message.messageAttributes();

    List<SchemaInfo> outputSchema = configuration.getOutputSchema();
    if (outputSchema == null) {
      log.warn("Output schema is null; skipping message attribute extraction.");
      return;
    }
    for (SchemaInfo schemaInfo : outputSchema) {
      log.debug("schemaInfo" + schemaInfo);
      String originalDbColumnName = schemaInfo.getOriginalDbColumnName();
      if (systemColumns.contains(schemaInfo.getLabel())
              || systemColumns.contains(originalDbColumnName)) {
        continue;
      }
      // Looked up by original column name, but written under the label.
      MessageAttributeValue messageAttributeValue =
              messageAttributes.get(schemaInfo.getOriginalDbColumnName());
      log.debug("messageAttributeValue: " + messageAttributeValue);
      if (messageAttributeValue == null) {
        continue;
      }
      String value = messageAttributeValue.stringValue();
      // need to process Binary datatype
      if (!"Binary".equals(messageAttributeValue.dataType()) && StringUtils.isEmpty(value)) {
        continue;
      }
      // id_Integer and id_Short both become int columns, id_Long becomes long, id_byte[] becomes
      // bytes, and any other type becomes a string. For example, label "count" with type
      // id_Integer and value "42" gives int 42, while "4.2" throws NumberFormatException.
      switch (schemaInfo.getTalendType()) {
        case "id_String" -> recordBuilder.withString(schemaInfo.getLabel(), value);
        case "id_Integer", "id_Short" ->
                recordBuilder.withInt(schemaInfo.getLabel(), Integer.parseInt(value));
        case "id_Long" -> recordBuilder.withLong(schemaInfo.getLabel(), Long.parseLong(value));
        // Reads the binary payload from the attribute map again; the string value is ignored here.
        case "id_byte[]" ->
                recordBuilder.withBytes(
                        schemaInfo.getLabel(),
                        messageAttributes
                                .get(schemaInfo.getOriginalDbColumnName())
                                .binaryValue()
                                .asByteArray());
        default -> recordBuilder.withString(schemaInfo.getLabel(), value);
      }
    }
  }

  private void deleteMessage(Message message) {
    if (message == null) {
      return;
    }
    // SQS deletes by the receipt handle from this receive, not by the message id.
    DeleteMessageRequest deleteRequest =
            DeleteMessageRequest.builder()
                    .queueUrl(queueUrl)
                    .receiptHandle(message.receiptHandle())
                    .build();
    // Failures go through the same exception handler as receives, which was built with the
    // dieOnError setting.
    eh.handle(() -> sqsClient.deleteMessage(deleteRequest));
  }

  @PreDestroy
  public void release() {
    // this component owns its created resources, so it should release them itself
    if (connection == null) {
      if (sqsClient != null) {
        sqsClient.close();
      }
    }
  }
}
