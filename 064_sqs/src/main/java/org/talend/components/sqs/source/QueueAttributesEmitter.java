/*
 * Reads all attributes of one SQS queue and emits them as a single record. init resolves the
 * region, builds the exception handler and creates the client, preferring an injected connection
 * over the dataset's datastore. The first next call resolves the queue URL, fetches every
 * attribute and sets a flag, so every later call returns null. A client created here is closed at
 * release, but not one that came through a connection.
 */
package org.talend.components.sqs.source;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.ExceptionHandler;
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
import org.talend.sdk.component.api.service.schema.FixedSchema;

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesResponse;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

@Slf4j
@Documentation("QueueAttributes.")
@Version()
@Emitter(name = "QueueAttributes")
@Icon(value = Icon.IconType.CUSTOM, custom = "QueueAttributes")
@FixedSchema("QueueAttributes")
public class QueueAttributesEmitter implements Serializable {

  private final QueueAttributesConfiguration configuration;

  private final SqsService service;

  private final RecordBuilderFactory recordBuilderFactory;

  @Connection
  private transient SqsDatastore connection;

  private transient SqsClient sqsClient;

  @RuntimeContext
  @Setter(
          value = AccessLevel.PACKAGE
  )
  private transient RuntimeContextHolder context;

  private transient ExceptionHandler eh;

  /**
   * Becomes true once the attributes record is returned. Every later next call then returns null,
   * which ends the input.
   */
  boolean flag = false;

  public QueueAttributesEmitter(@Option("configuration") final QueueAttributesConfiguration configuration,
          final SqsService service, RecordBuilderFactory recordBuilderFactory) {
    this.configuration = configuration;
    this.service = service;
    this.recordBuilderFactory = recordBuilderFactory;
  }

  @PostConstruct
  public void init() {
    // A region parsed from the queue name replaces the datastore's region before the client is
    // built.
    Optional<String> region =
            service.extractRegionFromSqsUrl(configuration.getDataset().getQueueName());
    if (region.isPresent()) {
      configuration.getDataset().getDatastore().setRegion(region.get());
    }
    eh = new ExceptionHandler(configuration.isDieOnError(), context);
    SqsDatastore currentDatastore =
            connection == null ? configuration.getDataset().getDatastore() : connection;
    // Casting to Object makes String.valueOf produce the text "null" for a missing global.
    currentDatastore.setTalendVersion(String.valueOf((Object) context.getGlobal("TALEND_AWS_TRACKER")));
    sqsClient = service.createClient(currentDatastore);
  }

  @Producer
  public Record next() {
    if (flag) { // Emitter only outputs one record
      return null;
    }
    // The queue URL is resolved here, on the one call that fetches attributes, rather than in
    // init.
    GetQueueAttributesRequest getQueueAttributesRequest =
            GetQueueAttributesRequest.builder()
                    .queueUrl(service.getQueueUrl(sqsClient, configuration.getDataset().getQueueName()))
                    .attributeNames(QueueAttributeName.ALL)
                    .build();
    GetQueueAttributesResponse queueAttributes = eh.handle(
            () ->
                    sqsClient.getQueueAttributes(getQueueAttributesRequest));
    // A null result from the exception handler returns null without setting flag, so the input
    // ends with no record.
    if (queueAttributes == null) {
      return null;
    }

    Map<QueueAttributeName, String> attributes = queueAttributes.attributes();
    org.talend.sdk.component.api.record.Record.Builder builder = recordBuilderFactory.newRecordBuilder();
    // Each attribute becomes a string column named by its enum text. The columns therefore depend
    // on which attributes SQS returns for this queue.
    attributes.entrySet().forEach(
            e -> builder.withString(e.getKey().toString(), e.getValue()));
    flag = true;
    return builder.build();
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
