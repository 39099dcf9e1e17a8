/*
 * Writes incoming records to a Milvus collection in chunks. init opens a client or reuses an
 * injected one, and picks one writer for the configured operation. beforeGroup starts an empty
 * buffer, onNext appends each record to it, and afterGroup hands the buffer to the writer and adds
 * the returned affected-row count to count. Insert and upsert send each record as a Gson object
 * with columns renamed to their database names, while delete sends only primary-key values.
 * release closes the client only when init created it.
 */
package org.talend.components.milvus.output;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.service.vector.request.DeleteReq;
import io.milvus.v2.service.vector.request.InsertReq;
import io.milvus.v2.service.vector.request.UpsertReq;
import io.milvus.v2.service.vector.response.DeleteResp;
import io.milvus.v2.service.vector.response.InsertResp;
import io.milvus.v2.service.vector.response.UpsertResp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.common.stream.output.json.RecordToJson;
import org.talend.components.milvus.common.OutputOperation;
import org.talend.components.milvus.common.SchemaInfo;
import org.talend.components.milvus.service.I18nMessage;
import org.talend.components.milvus.service.MilvusService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.BeforeGroup;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.connection.Connection;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "MilvusOutput")
@Processor(name = "Output")
@Documentation("Milvus Output Output.")
@Slf4j
public class MilvusOutput implements Serializable {

  private final MilvusOutputConfiguration configuration;

  private final transient MilvusService service;

  private final transient I18nMessage i18n;

  transient OutputWriter writer;

  /**
   * Running sum of the rows the server reported as inserted, upserted or deleted, across all
   * groups handled by this instance.
   */
  transient long count = 0L;

  /**
   * Filled by the framework when a connection is shared, and init checks it before opening its
   * own.
   */
  @Connection private transient MilvusClientV2 client;

  /**
   * True when the client came from outside, so release leaves it open.
   */
  private transient boolean reuseConnection;

  private transient RecordToJson recordToJson;

  private transient Gson gson;

  /**
   * Buffer for the current chunk, replaced in beforeGroup, so onNext relies on a beforeGroup call
   * having happened first.
   */
  private transient List<Record> recordList;

  public MilvusOutput(
      @Option("configuration") final MilvusOutputConfiguration configuration,
      final MilvusService service,
      I18nMessage i18n) {
    this.configuration = configuration;
    this.service = service;
    this.i18n = i18n;
  }

  @PostConstruct
  public void init() {
    // A non-null client means one was injected, so it is reused and closing it is left to its
    // owner.
    if (client == null) {
      this.client = service.createConnection(configuration.getDataset().getDatastore());
    } else {
      reuseConnection = true;
    }
    recordToJson = new RecordToJson();
    gson = new Gson();
    // The writer is fixed here once, and each writer sends the whole buffered chunk in a single
    // request.
    if (OutputOperation.INSERT == configuration.getOperation()) {
      writer = new InsertWriter();
    } else if (OutputOperation.UPSERT == configuration.getOperation()) {
      writer = new UpsertWriter();
    } else if (OutputOperation.DELETE == configuration.getOperation()) {
      writer = new DeleteWriter();
    }
  }

  @BeforeGroup
  public void beforeGroup() {
    recordList = new ArrayList<>();
  }

  @ElementListener
  public void onNext(@Input final Record defaultInput) {
    recordList.add(defaultInput);
  }

  @AfterGroup
  public void afterGroup() {
    // symmetric method of the beforeGroup() executed after the chunk processing
    log.debug("afterGroup recordList size: {}", recordList.size());
    // Empty chunks send no request, so the server never receives an insert, upsert or delete with
    // no data.
    if (!recordList.isEmpty()) {
      long result = writer.write(recordList);
      count += result;
    }
  }

  private interface OutputWriter {
    long write(List<Record> records);
  }

  private class InsertWriter implements OutputWriter {
    @Override
    public long write(List<Record> records) {
      InsertReq.InsertReqBuilder<?, ?> builder = InsertReq.builder();
      // A null or empty partition name leaves the partition unset on the request.
      if (!StringUtils.isEmpty(configuration.getDataset().getPartitionName())) {
        builder.partitionName(configuration.getDataset().getPartitionName());
      }
      List<JsonObject> data = new ArrayList<>();
      // Iterates the recordList field, which is the same list afterGroup passes in as records.
      for (Record item : recordList) {
        // RecordToJson yields a javax.json object, and reparsing its text produces the Gson
        // JsonObject that the Milvus request builder takes.
        String string = recordToJson.fromRecord(item).toString();
        JsonObject jsonObject = gson.fromJson(string, JsonObject.class);
        changeDBName(jsonObject);
        log.trace("Record after changeDBName: {}", jsonObject);
        data.add(jsonObject);
      }
      InsertReq insertReq = builder.collectionName(configuration.getDataset().getCollectionName()).data(data).build();
      // The count comes from the server reply rather than from the size of the list.
      InsertResp insertResp = client.insert(insertReq);
      long insertCnt = insertResp.getInsertCnt();
      log.debug("Insert count: {}", insertCnt);
      return insertCnt;
    }
  }

  private class UpsertWriter implements OutputWriter {
    @Override
    public long write(List<Record> records) {
      UpsertReq.UpsertReqBuilder<?, ?> builder = UpsertReq.builder();
      if (!StringUtils.isEmpty(configuration.getDataset().getPartitionName())) {
        builder.partitionName(configuration.getDataset().getPartitionName());
      }
      List<JsonObject> data = new ArrayList<>();
      // Same conversion as InsertWriter; only the request type and the count read from the reply
      // differ.
      for (Record item : recordList) {
        javax.json.JsonObject jsonRecord = recordToJson.fromRecord(item);
        JsonObject jsonObject = gson.fromJson(jsonRecord.toString(), JsonObject.class);
        changeDBName(jsonObject);
        log.trace("Record after changeDBName: {}", jsonObject);
        data.add(jsonObject);
      }
      UpsertReq upsertReq = builder.collectionName(configuration.getDataset().getCollectionName()).data(data).build();
      UpsertResp upsert = client.upsert(upsertReq);
      long upsertCnt = upsert.getUpsertCnt();
      log.debug("Upsert count: {}", upsertCnt);
      return upsertCnt;
    }
  }

  private class DeleteWriter implements OutputWriter {
    @Override
    public long write(List<Record> records) {
      DeleteReq.DeleteReqBuilder<?, ?> builder = DeleteReq.builder();
      List<SchemaInfo> schema = configuration.getDataset().getSchema();
      String pk = null;
      // With several key columns, the loop keeps the label of the last one marked as key.
      for (SchemaInfo schemaInfo : schema) {
        if (schemaInfo.isKey()) {
          pk = schemaInfo.getLabel();
        }
      }
      // Without a key column there is nothing to match, so the chunk fails with a localized error
      // before any request is sent.
      if (pk == null) {
        throw new ComponentException(i18n.nullPK());
      }
      if (!StringUtils.isEmpty(configuration.getDataset().getPartitionName())) {
        builder.partitionName(configuration.getDataset().getPartitionName());
      }
      List<Object> ids = new ArrayList<>();
      // The key type is read from the first record's schema and applied to every record, so the
      // label pk must exist in that schema.
      Schema.Entry entry = recordList.get(0).getSchema().getEntry(pk);
      // INT and LONG keys are sent as Long; any other key type is read as String.
      Class type = Schema.Type.LONG == entry.getType() || Schema.Type.INT == entry.getType() ? Long.class : String.class;
      for (Record item : recordList) {
        // Example: an INT key value 7 is read as Long 7, so ids holds Longs, while a STRING key
        // gives Strings.
        ids.add(item.get(type, pk));
      }
      DeleteReq deleteReq = builder.collectionName(configuration.getDataset().getCollectionName()).ids(ids).build();
      DeleteResp deleteResp = client.delete(deleteReq);
      long deleteCnt = deleteResp.getDeleteCnt();
      log.debug("Delete count: {}", deleteCnt);
      return deleteCnt;
    }
  }

  /**
   * Renames, in place, each field whose schema entry has a non-empty original database column name
   * that differs from its label. Example: label vec_1 with original name vector moves the value
   * from key vec_1 to key vector. Entries with no original name, or with the same name, are left
   * unchanged.
   */
  public void changeDBName(JsonObject source) {
    List<SchemaInfo> schema = configuration.getDataset().getSchema();
    for (SchemaInfo schemaInfo : schema) {
      String originalDbColumnName = schemaInfo.getOriginalDbColumnName();
      String label = schemaInfo.getLabel();
      if (StringUtils.isNotEmpty(originalDbColumnName) && !originalDbColumnName.equals(label)) {
        // If the label is absent, get returns null and Gson stores a JSON null under the original
        // name.
        JsonElement jsonElement = source.get(label);
        source.remove(label);
        source.add(originalDbColumnName, jsonElement);
      }
    }
  }

  @PreDestroy
  public void release() {
    // symmetric method of init(): closes the connection unless it was provided from outside
    if (!reuseConnection) {
      // Closing only self-opened clients keeps a shared connection usable by the component that
      // provided it.
      service.closeConnection(client);
    }
  }
}
