/*
 * Builds the rows emitted for each call result. The constructor works out once from the
 * configuration whether success rows get an id and an upsert status. handleSuccess and
 * handleReject then copy the input record and add those columns or the error columns. A reject log
 * writer, when one is passed, gets one block per error and is flushed before the row is emitted.
 */
package org.talend.components.salesforce.output;

import com.sforce.soap.partner.Error;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.talend.components.salesforce.configuration.OutputAction;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Turns call results into output rows: MAIN gets the input row (plus salesforce_id, and for upsert
 * salesforce_upsert_status, when single-record insert/upsert retrieves ids), REJECT the input row plus errorCode,
 * errorFields and errorMessage; rejects are also written to the log file when there is one.
 */
public class OutputResultHandler {

    private final RecordBuilderFactory factory;

    /**
     * True only when batch mode is off, retrieveInsertId is on and the action is INSERT or UPSERT.
     */
    private final boolean withId;

    /**
     * Implies withId, since it is derived from it.
     */
    private final boolean withStatus;

    public OutputResultHandler(final OutputConfig configuration, final RecordBuilderFactory factory) {
        this.factory = factory;
        final OutputAction action = configuration.getOutputAction();
        // Example: batch off, retrieve on, UPSERT gives id and status; INSERT gives only the id;
        // UPDATE or batch on gives neither.
        this.withId = !configuration.isBatchMode() && configuration.isRetrieveInsertId()
                && (action == OutputAction.INSERT || action == OutputAction.UPSERT);
        this.withStatus = withId && action == OutputAction.UPSERT;
    }

    /**
     * The id and status are ignored when withId is false, so callers may pass null for them.
     */
    public void handleSuccess(final Record input, final String id, final String status, final OutputEmitter<Record> main) {
        final Record.Builder builder = copy(input);
        if (withId) {
            builder.withString("salesforce_id", id);
            if (withStatus) {
                builder.withString("salesforce_upsert_status", status);
            }
        }
        main.emit(builder.build());
    }

    public void handleReject(final Record input, final Error[] errors, final String key, final BufferedWriter log,
            final OutputEmitter<Record> reject) throws IOException {
        // Null errors count as none, which gives empty errorCode, errorFields and errorMessage.
        final Error[] all = errors == null ? new Error[0] : errors;
        // Two errors with codes A and B give "A;B"; fields are joined with "," over every error
        // that has any.
        final String codes = Arrays.stream(all).map(e -> String.valueOf(e.getStatusCode())).collect(Collectors.joining(";"));
        final String fields = Arrays.stream(all).filter(e -> e.getFields() != null).flatMap(e -> Arrays.stream(e.getFields()))
                .collect(Collectors.joining(","));
        final String messages = Arrays.stream(all).map(Error::getMessage).collect(Collectors.joining(";"));
        if (log != null) {
            // The RowKey line is written only when a key is passed.
            for (final Error error : all) {
                log.write("\tStatus Code: " + error.getStatusCode());
                log.newLine();
                if (key != null) {
                    log.write("\tRowKey: " + key);
                    log.newLine();
                }
                log.write("\tFields: " + (error.getFields() == null ? "" : String.join(", ", error.getFields())));
                log.newLine();
                log.write("\tMessage: " + error.getMessage());
                log.newLine();
                log.write("\t--------------------------------------------------------------------------------");
                log.newLine();
            }
            // Flushed after each reject, so the lines reach the file before the row is emitted.
            log.flush();
        }
        // The error columns come after the input's own fields.
        reject.emit(copy(input).withString("errorCode", codes).withString("errorFields", fields).withString("errorMessage", messages)
                .build());
    }

    /**
     * Copies every field of the input by its schema entry, so the new row starts with the input's
     * fields and types.
     */
    private Record.Builder copy(final Record input) {
        final Record.Builder builder = factory.newRecordBuilder();
        for (final Schema.Entry entry : input.getSchema().getEntries()) {
            builder.with(entry, input.get(Object.class, entry.getName()));
        }
        return builder;
    }
}
