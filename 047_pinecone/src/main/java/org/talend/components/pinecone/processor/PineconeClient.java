/*
 * Maps the Pinecone dataset onto a generic HTTP request configuration and runs it through the
 * shared HTTP processor base class. translateConfiguration builds the RequestConfig from the
 * Pinecone settings. postTranslateConfiguration then fills in a fixed body for GET_INDEX_STATS.
 * For every operation except UPSERT, each incoming record rewrites the shared request body and
 * config and sends one request straight away. UPSERT records are buffered in records and sent as a
 * single batch request in afterGroup. Responses go through outputService, and errorResponseService
 * turns HTTP errors into exceptions.
 */
package org.talend.components.pinecone.processor;

import static org.talend.components.pinecone.common.PineconeConstants.HEADER_API_KEY;
import static org.talend.components.pinecone.common.PineconeConstants.HEADER_API_VERSION;
import static org.talend.components.pinecone.common.PineconeConstants.HEADER_CONTENT_TYPE;
import static org.talend.components.pinecone.common.PineconeConstants.JSON_CONTENT_TYPE;
import static org.talend.components.pinecone.common.PineconeConstants.PINECONE_UPSERT_COUNT;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.common.httpclient.api.BodyFormat;
import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Datastore;
import org.talend.components.http.configuration.Format;
import org.talend.components.http.configuration.Header;
import org.talend.components.http.configuration.HttpVersion;
import org.talend.components.http.configuration.OutputContent;
import org.talend.components.http.configuration.RequestBody;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.configuration.Retry;
import org.talend.components.http.configuration.auth.APIKey;
import org.talend.components.http.configuration.auth.Authentication;
import org.talend.components.http.configuration.auth.Authorization;
import org.talend.components.http.processor.AbstractHTTPProcessor;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.pinecone.dataset.PineconeDataset;
import org.talend.components.pinecone.datastore.PineconeDatastore;
import org.talend.components.pinecone.service.configuration.PineconeInputFacadeService;
import org.talend.components.pinecone.service.response.PineconeErrorResponseService;
import org.talend.components.pinecone.service.response.PineconeOutputBodyService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.Service;

/**
 * Declares UPSERTED_COUNT as a Long return variable that can be read after the component finishes.
 * The runtime context is passed to outputService with each response.
 */
@ReturnVariables.ReturnVariable(value = PINECONE_UPSERT_COUNT, availability = ReturnVariables.ReturnVariable.AVAILABILITY.AFTER, description = "Count", type = Long.class)
@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "PineconeClient")
@Processor(name = "Client")
@Documentation("Upserts, queries, or deletes vectors in a Pinecone index.")
@Slf4j
public class PineconeClient extends AbstractHTTPProcessor<PineconeClientConfiguration> {

  /**
   * Kept apart from the base class config because process and afterGroup read the Pinecone-level
   * dataset, not the translated HTTP one.
   */
  private final PineconeClientConfiguration pineConfig;

  @Service
  private final PineconeInputFacadeService inputFacadeService;

  @Service
  private final PineconeOutputBodyService outputService;

  @Service
  private final PineconeErrorResponseService errorResponseService;

  /**
   * Runtime context, passed to outputService.handleRecord for every response value.
   */
  @RuntimeContext
  private transient RuntimeContextHolder context;

  /**
   * Buffer of UPSERT records for the current group; afterGroup empties it after sending the batch
   * request.
   */
  private final transient List<Record> records = new ArrayList<>();

  public PineconeClient(
      @Option("configuration") final PineconeClientConfiguration pineConfig,
      final HTTPClientService client,
      final RecordBuilderService recordBuilder,
      final I18n i18n,
      final PineconeErrorResponseService errorResponseService,
      final PineconeInputFacadeService inputFacadeService,
      final PineconeOutputBodyService outputService) {

    // The services below are assigned only after this call returns, so code reached from the base
    // constructor cannot use them; translateConfiguration uses none of them.
    super(pineConfig, client, recordBuilder, i18n);
    this.errorResponseService = errorResponseService;
    this.pineConfig = pineConfig;
    this.inputFacadeService = inputFacadeService;
    this.outputService = outputService;

    // Runs last because it needs inputFacadeService, assigned just above, and the request body
    // held in the config returned by getConfig().
    postTranslateConfiguration(pineConfig);
  }

  /**
   * Builds a RequestConfig from scratch. The index endpoint becomes the base URL, the operation
   * supplies resource and method, and the API key is sent in the Api-Key header. For example,
   * QUERY on endpoint E becomes a POST to the resource query under base E, with a JSON
   * Content-Type header, the selector .matches[*] and an empty JSON body.
   */
  @Override
  protected RequestConfig translateConfiguration(final PineconeClientConfiguration pineConfig) {
    final PineconeDataset pineDataset = pineConfig.getDataset();
    final PineconeDatastore pineDatastore = pineDataset.getDatastore();
    final PineconeDataset.Operation operation = pineDataset.getOperation();

    final Datastore datastore = new Datastore();
    datastore.setBase(pineDataset.getIndexEndpoint());

    final Authentication authentication = new Authentication();
    authentication.setType(Authorization.AuthorizationType.APIKey);
    final APIKey apiKey = new APIKey();
    apiKey.setDestination(Authorization.Destination.HEADERS);
    apiKey.setHeaderName(HEADER_API_KEY);
    apiKey.setToken(pineDatastore.getApiKey());
    authentication.setApiKey(apiKey);
    datastore.setAuthentication(authentication);

    final Dataset dataset = new Dataset();
    dataset.setDatastore(datastore);
    dataset.setMethodType(operation.getMethod());
    dataset.setResource(operation.getPath());
    dataset.setHasHeaders(true);
    dataset.getHeaders().add(new Header(HEADER_CONTENT_TYPE, JSON_CONTENT_TYPE, Header.HeaderQueryDestination.MAIN));

    // isEmpty treats null and the empty string alike, so the version header is added only when a
    // version has been entered.
    if(!StringUtils.isEmpty(pineDataset.getApiVersion())) {
      dataset.getHeaders().add(new Header(HEADER_API_VERSION, pineDataset.getApiVersion(),Header.HeaderQueryDestination.MAIN));
    }
    // GET_INDEX_STATS gets a retry block limited to two attempts; the other Retry settings keep
    // their defaults.
    if(operation == PineconeDataset.Operation.GET_INDEX_STATS) {
      datastore.setHasRetry(true);
      Retry retry = new Retry();
      datastore.setRetry(retry);
      retry.setMaxAttempts(2);
    } else if(operation == PineconeDataset.Operation.QUERY) {
      // Points the selector at the elements of the matches array in the query response.
      dataset.setSelector(".matches[*]");
    }

    dataset.setFormat(Format.JSON);
    dataset.setReturnedContent(OutputContent.BODY_ONLY);

    // Only POST operations get a JSON body object here; its content is set later, either per
    // record, per upsert batch, or once for GET_INDEX_STATS.
    if (operation.hasPayload()) {
      dataset.setHasBody(true);
      final RequestBody requestBody = new RequestBody();
      dataset.setBody(requestBody);
      requestBody.setType(BodyFormat.JSON);
    }

    final RequestConfig config = new RequestConfig();
    // dieOnError is true for every operation; getComponentExceptionOnDieOnError below supplies the
    // exception used in that mode.
    config.setDieOnError(true);
    config.setDataset(dataset);
    config.setHttpVersion(HttpVersion.HTTP_1_1);
    return config;
  }

  /**
   * Only GET_INDEX_STATS gets its body at construction time, because that body is built from the
   * dataset alone and not from input records. A null result leaves the body unchanged.
   */
  private void postTranslateConfiguration(final PineconeClientConfiguration pineConfig) {
    final PineconeDataset pineDataset = pineConfig.getDataset();
    final PineconeDataset.Operation operation = pineDataset.getOperation();
    if(operation == PineconeDataset.Operation.GET_INDEX_STATS) {
      Optional.ofNullable(inputFacadeService.recordToGetIndexStatsObject(pineDataset))
          .ifPresent(it -> getConfig().getDataset().getBody().setJsonValue(it));
    }
  }

  /**
   * Every record is validated first. UPSERT records are only buffered. For other operations the
   * shared body is overwritten and inputFacadeService adjusts the request config from the record
   * before sending, so each request reflects the current record. Each response value goes to
   * outputService together with the operation, and main is passed as both output arguments.
   */
  @Override
  @ElementListener
  public void process(@Input final Record input, @Output final OutputEmitter<Record> main) {
    final PineconeDataset pineDataset = pineConfig.getDataset();
    final PineconeDataset.Operation operation = pineDataset.getOperation();

    inputFacadeService.validateInput(input, pineDataset);
    if(operation == PineconeDataset.Operation.UPSERT) {
      records.add(input);
    } else {
      Optional.ofNullable(inputFacadeService.recordToPineconeObject(input, pineDataset))
          .ifPresent(it -> getConfig().getDataset().getBody().setJsonValue(it));
      inputFacadeService.modifyRequestConfig(input, pineDataset, getConfig());
      super.process(input, value -> outputService.handleRecord(operation, value, context, main, main));
    }
  }

  /**
   * Sends all buffered upserts in one request; for example, a group of 100 records produces one
   * POST to vectors/upsert. Nothing is sent when the buffer is empty, which is always the case for
   * non-UPSERT operations.
   */
  @AfterGroup
  public void afterGroup(@Output final OutputEmitter<Record> main) {
    if(records.isEmpty()) {
      return;
    }

    log.debug("Upserting records in batch. Size: {}", records.size());

    Optional.ofNullable(inputFacadeService.recordsToUpsertObject(records, pineConfig.getDataset()))
        .ifPresent(it -> getConfig().getDataset().getBody().setJsonValue(it));

    // The first record only fills the record argument of the base process, because the whole batch
    // is already in the body. Clearing afterwards makes the next group start empty.
    super.process(records.get(0), value -> outputService.handleRecord(PineconeDataset.Operation.UPSERT, value, context, main, main));
    records.clear();
  }

  /**
   * Hands error mapping to errorResponseService, passing it the current translated config.
   */
  @Override
  protected BiFunction<HTTPClient.HTTPResponse, I18n, ComponentException> getComponentExceptionOnDieOnError() {
    return errorResponseService.getComponentExceptionOnDieOnError(getConfig());
  }
}
