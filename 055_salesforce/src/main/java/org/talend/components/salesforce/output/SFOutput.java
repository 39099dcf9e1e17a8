/*
 * Buffers incoming records and writes them to one Salesforce module in batches over the partner
 * connection, sending each accepted record on MAIN and each refused one on REJECT. init must run
 * first: it connects when no connection was injected, settles the schema, opens the optional log
 * file and builds the SObjectBuilder and OutputResultHandler that every batch uses. onNext appends
 * to the shared records buffer and flushes it once it reaches commitLevel, afterGroup flushes what
 * is left, and executeAction picks the call for the configured action. The success, reject and
 * line counters build up across all batches and are published in release.
 */
package org.talend.components.salesforce.output;

import static org.talend.sdk.component.api.component.ReturnVariables.ReturnVariable.AVAILABILITY.AFTER;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.salesforce.commons.ConnectionHolder;
import org.talend.components.salesforce.commons.SFRuntimeHelper;
import org.talend.components.salesforce.commons.SchemaInferer;
import org.talend.components.salesforce.configuration.OutputAction;
import org.talend.components.salesforce.service.Messages;
import org.talend.components.salesforce.service.SalesforceService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.ReturnVariables.ReturnVariable;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.LastGroup;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.FixedSchema;

@Slf4j
@ReturnVariables({
        // release fills these from successCount and rejectCount once processing is over.
        @ReturnVariable(value = "NB_SUCCESS", availability = AFTER, type = Integer.class, description = "Number of success"),
        @ReturnVariable(value = "NB_REJECT", availability = AFTER, type = Integer.class, description = "Number of reject") })
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "SalesforceOutput")
@Processor(name = "Output", family = "Salesforce")
@FixedSchema(value = "Output", flows = { "MAIN", "REJECT" }, watch = { "configuration/outputAction", "configuration/retrieveInsertId",
        "configuration/batchMode" })
@Documentation("Salesforce output.")
public class SFOutput implements Serializable {

    // May be injected by the framework; init opens a new connection only when it is still null.
    @Connection
    private transient ConnectionHolder connectionHolder;

    private final OutputConfig configuration;

    private final transient SalesforceService service;

    private final RecordBuilderFactory recordBuilderFactory;

    private final transient Messages messages;

    private transient BufferedWriter logWriter;

    // Records waiting to be sent; result i of every API call is matched to records.get(i), so the
    // order here must match the order of the arrays sent.
    private final List<Record> records = new ArrayList<>();

    // Batch size: the configured commit level in batch mode, otherwise 1 so each record is sent on
    // its own; with a level of 200 the 200th buffered record triggers the call.
    private final int commitLevel;

    // Counts every record accepted by onNext, including ones later rejected or, for delete, never
    // sent because their Id was null.
    private int dataCount;

    private int successCount;

    private int rejectCount;

    private transient SObjectBuilder sObjectBuilder;

    private transient OutputResultHandler resultHandler;

    // Fixed at construction and used in onNext to demand an Id column before a record is buffered.
    private final boolean isDelete;

    public SFOutput(@Option("configuration") OutputConfig configuration, RecordBuilderFactory recordBuilderFactory,
            SalesforceService service, Messages messages) {
        this.configuration = configuration;
        this.recordBuilderFactory = recordBuilderFactory;
        this.service = service;
        this.messages = messages;
        this.commitLevel = configuration.isBatchMode() ? configuration.getCommitLevel() : 1;
        OutputAction action = configuration.getOutputAction();
        this.isDelete = action == OutputAction.DELETE;
    }

    @PostConstruct
    public void init() {
        if (connectionHolder == null) {
            connectionHolder = service.connect(configuration.getDataset().getDatastore().getConnectionConfig());
        }

        // Schema handling
        Schema mainSchema = SFRuntimeHelper.convertSchemaInfoList2TckSchema(configuration.getDataset().getSchema(), null,
                recordBuilderFactory);
        // The module schema is always fetched, even when a schema is configured, because
        // SObjectBuilder takes the field types and names Salesforce expects from it.
        Schema moduleSchema = service.guessSchemaFromModule(connectionHolder.getConnection(),
                configuration.getDataset().getModuleName(), recordBuilderFactory);

        // An empty configured schema or one holding a dynamic column is replaced wholesale by the
        // module schema.
        if (mainSchema.getEntries().isEmpty() || SchemaInferer.containDynamic(configuration.getDataset().getSchema())) {
            mainSchema = moduleSchema;
        }

        // Upper-cased module field names let SObjectBuilder still accept a column whose case
        // differs from the module field.
        List<String> moduleFieldsUpper = new ArrayList<>();
        moduleSchema.getEntries().forEach(e -> moduleFieldsUpper.add(e.getName().toUpperCase()));

        // Log output handling
        if (!StringUtils.isEmpty(configuration.getLogFileName())) {
            try {
                // The log file is opened in truncating mode, written as UTF-8 by the reject
                // handling and closed in release.
                logWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configuration.getLogFileName()),
                        StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Wrapping the IOException makes init fail instead of running without the
                // requested log.
                throw new ComponentException(e);
            }
        }

        // Helpers
        UpsertRelationResolver relationResolver = new UpsertRelationResolver(configuration);
        ValueConverter valueConverter = new ValueConverter(configuration);
        this.sObjectBuilder = new SObjectBuilder(configuration, mainSchema, moduleSchema, moduleFieldsUpper, relationResolver,
                valueConverter);
        this.resultHandler = new OutputResultHandler(configuration, recordBuilderFactory);
    }

    @ElementListener
    public void onNext(@Input final Record input, @Output("MAIN") final OutputEmitter<Record> main,
            @Output("REJECT") final OutputEmitter<Record> reject) throws IOException {
        // Checked against each record's own schema, before the record is counted or buffered.
        if (isDelete && input.getSchema().getEntry("Id") == null) {
            throw new ComponentException("Id not found");
        }
        dataCount++;
        log.trace(messages.startMessage(configuration.getOutputAction().name().toLowerCase(), dataCount));
        records.add(input);
        // With commitLevel 1 this flushes on every record.
        if (records.size() >= commitLevel) {
            try {
                executeAction(main, reject);
            } finally {
                // Clearing in finally drops a failed batch, so it is not sent again with the next
                // records while the exception still reaches the caller.
                records.clear();
            }
        }
    }

    @AfterGroup
    public void afterGroup(@Output("MAIN") final OutputEmitter<Record> main, @Output("REJECT") final OutputEmitter<Record> reject,
            @LastGroup boolean lastGroup) throws IOException {

        log.debug("After group processing. Records in batch: {}, lastGroup: {}", records.size(), lastGroup);
        // Nothing buffered means no API call, which covers groups that ended exactly on a
        // commitLevel boundary.
        if (records.isEmpty()) {
            return;
        }
        try {
            executeAction(main, reject);
        } finally {
            records.clear();
        }
    }

    @PreDestroy
    public void release() throws IOException {
        // Report metrics
        RuntimeContextHolder context = this.context;
        // The context is set only when one was injected; otherwise the counts are only logged.
        if (context != null) {
            context.set("NB_SUCCESS", successCount);
            context.set("NB_REJECT", rejectCount);
            context.set("NB_LINE", dataCount);
        }

        log.info("Total records: {}", dataCount);
        log.info(messages.successfulRecords(getPastForm(configuration.getOutputAction()), successCount));
        log.info(messages.rejectedRecords(rejectCount));
        log.info(messages.finishMessage());

        // logWriter stays null when no log file name was configured.
        if (logWriter != null)
            logWriter.close();
    }

    @RuntimeContext
    private transient RuntimeContextHolder context;

    private void executeAction(OutputEmitter<Record> main, OutputEmitter<Record> reject) throws IOException {
        // No default branch: an action outside these four sends nothing, and the caller still
        // clears the buffer.
        switch (configuration.getOutputAction()) {
        case INSERT:
            executeInsert(main, reject);
            break;
        case UPDATE:
            executeUpdate(main, reject);
            break;
        case UPSERT:
            executeUpsert(main, reject);
            break;
        case DELETE:
            executeDelete(main, reject);
            break;
        }
    }

    private void executeInsert(OutputEmitter<Record> main, OutputEmitter<Record> reject) throws IOException {
        // Passing true makes the builder leave out the Id column, and null keys mean rejected
        // inserts are reported without a key.
        SObject[] objects = records.stream().map(r -> sObjectBuilder.buildForInsertOrUpdate(r, true)).toArray(SObject[]::new);
        try {
            SaveResult[] results = connectionHolder.getConnection().create(objects);
            handleSaveResults(results, main, reject, null);
        } catch (ConnectionException e) {
            throw new IOException(e);
        }
    }

    private void executeUpdate(OutputEmitter<Record> main, OutputEmitter<Record> reject) throws IOException {
        SObject[] objects = records.stream().map(r -> sObjectBuilder.buildForInsertOrUpdate(r, false)).toArray(SObject[]::new);
        // Ids read back from the built objects let a rejected update be reported with the record
        // it targeted.
        String[] keys = Arrays.stream(objects).map(SObject::getId).toArray(String[]::new);
        try {
            SaveResult[] results = connectionHolder.getConnection().update(objects);
            handleSaveResults(results, main, reject, keys);
        } catch (ConnectionException e) {
            throw new IOException(e);
        }
    }

    private void executeUpsert(OutputEmitter<Record> main, OutputEmitter<Record> reject) throws IOException {
        String keyColumn = configuration.getUpsertKeyColumn();
        SObject[] objects = records.stream().map(r -> sObjectBuilder.buildForUpsert(r, keyColumn)).toArray(SObject[]::new);
        // String.valueOf turns a missing key field into the text "null" rather than a null key.
        String[] keys = Arrays.stream(objects).map(o -> String.valueOf(o.getField(keyColumn))).toArray(String[]::new);
        try {
            // Results come back in the order of objects, so index i addresses the same record in
            // results, records and keys.
            UpsertResult[] results = connectionHolder.getConnection().upsert(keyColumn, objects);
            for (int i = 0; i < results.length; i++) {
                if (results[i].getSuccess()) {
                    successCount++;
                    resultHandler.handleSuccess(records.get(i), results[i].getId(),
                            results[i].getCreated() ? "created" : "updated", main);
                    log.info(messages.successfulRecord(getPastForm(configuration.getOutputAction()),
                            successCount + rejectCount));
                } else {
                    rejectCount++;
                    resultHandler.handleReject(records.get(i), results[i].getErrors(), keys[i], logWriter, reject);
                    log.info(
                            messages.rejectedRecord(configuration.getOutputAction().name().toLowerCase(), successCount + rejectCount));
                }
            }
        } catch (ConnectionException e) {
            throw new IOException(e);
        }
    }

    private void executeDelete(OutputEmitter<Record> main, OutputEmitter<Record> reject) throws IOException {
        // Ids are read from each buffered record's Id column; onNext has already required that
        // column in the schema. Records whose Id is null are not sent, so result i belongs to sent.get(i).
        List<Record> sent = records.stream().filter(r -> r.getString("Id") != null).collect(Collectors.toList());
        String[] ids = sent.stream().map(r -> r.getString("Id")).toArray(String[]::new);
        try {
            // Results are indexed like ids and sent, not like records, because records with a null
            // Id were filtered out.
            DeleteResult[] results = connectionHolder.getConnection().delete(ids);
            for (int i = 0; i < results.length; i++) {
                if (results[i].getSuccess()) {
                    successCount++;
                    resultHandler.handleSuccess(sent.get(i), results[i].getId(), null, main);
                    log.info(messages.successfulRecord(getPastForm(configuration.getOutputAction()),
                            successCount + rejectCount));
                } else {
                    rejectCount++;
                    resultHandler.handleReject(sent.get(i), results[i].getErrors(), ids[i], logWriter, reject);
                    log.info(
                            messages.rejectedRecord(configuration.getOutputAction().name().toLowerCase(), successCount + rejectCount));
                }
            }
        } catch (ConnectionException e) {
            throw new IOException(e);
        }
    }

    // Shared by insert and update; keys is null for insert, so rejects then carry no key. The
    // number logged with each record is successCount plus rejectCount, its position across the
    // whole run rather than within the batch.
    private void handleSaveResults(SaveResult[] results, OutputEmitter<Record> main, OutputEmitter<Record> reject, String[] keys)
            throws IOException {
        for (int i = 0; i < results.length; i++) {
            if (results[i].getSuccess()) {
                successCount++;
                resultHandler.handleSuccess(records.get(i), results[i].getId(), null, main);
                log.info(messages.successfulRecord(getPastForm(configuration.getOutputAction()), successCount + rejectCount));
            } else {
                rejectCount++;
                resultHandler.handleReject(records.get(i), results[i].getErrors(), keys != null ? keys[i] : null, logWriter, reject);
                log.info(messages.rejectedRecord(configuration.getOutputAction().name().toLowerCase(), successCount + rejectCount));
            }
        }
    }

    // Gives the localized past form for the log line; an action not listed falls back to its
    // lower-case enum name.
    private String getPastForm(OutputAction outputAction) {
        switch (outputAction) {
        case INSERT:
            return messages.actionInsertPastForm();
        case UPDATE:
            return messages.actionUpdatePastForm();
        case UPSERT:
            return messages.actionUpsertPastForm();
        case DELETE:
            return messages.actionDeletePastForm();
        }
        return outputAction.name().toLowerCase();
    }
}
