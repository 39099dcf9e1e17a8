/*
 * Base for outputs that push records as SOAP operations. afterGroup is the entry point: it rejects
 * non-output operations, gets or refreshes the connection, and turns the group's records into API
 * objects through SoapApiObjectService. It then dispatches to one handler per operation. Each
 * handler puts all the objects in one request, sends it on the shared connection, logs failed
 * results, passes the overall status to SoapResponseService and emits result rows. The connection
 * is kept across groups in a transient field, so a deserialized instance opens a new one on its
 * first group.
 */
package org.talend.components.salesforce.marketing.output;

import java.io.Serializable;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.salesforce.marketing.common.OperationType;
import org.talend.components.salesforce.marketing.generated.APIObject;
import org.talend.components.salesforce.marketing.generated.CreateRequest;
import org.talend.components.salesforce.marketing.generated.CreateResponse;
import org.talend.components.salesforce.marketing.generated.CreateResult;
import org.talend.components.salesforce.marketing.generated.DeleteRequest;
import org.talend.components.salesforce.marketing.generated.DeleteResponse;
import org.talend.components.salesforce.marketing.generated.PerformRequestMsg;
import org.talend.components.salesforce.marketing.generated.PerformResponseMsg;
import org.talend.components.salesforce.marketing.generated.Result;
import org.talend.components.salesforce.marketing.generated.ScheduleRequestMsg;
import org.talend.components.salesforce.marketing.generated.ScheduleResponseMsg;
import org.talend.components.salesforce.marketing.generated.TaskResult;
import org.talend.components.salesforce.marketing.generated.UpdateRequest;
import org.talend.components.salesforce.marketing.generated.UpdateResponse;
import org.talend.components.salesforce.marketing.generated.UpdateResult;
import org.talend.components.salesforce.marketing.service.I18n;
import org.talend.components.salesforce.marketing.service.soap.SoapApiObjectService;
import org.talend.components.salesforce.marketing.service.soap.SoapConnectionService;
import org.talend.components.salesforce.marketing.service.soap.SoapResponseService;
import org.talend.components.salesforce.marketing.service.soap.SoapScheduleRequestBuilder;
import org.talend.components.salesforce.marketing.service.soap.data.SFMSoapEx;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Sends each group of records as one request of the configured operation on objects of the dataset's type, checks
 * the overall status and emits one row per result, shaped as UISoapActionService#discoverSchemaExtended tells:
 * CREATE {NewID, NewObjectID}, UPDATE {ID}, PERFORM and SCHEDULE {ID, InteractionObjectID, StatusCode,
 * StatusMessage} (ID and InteractionObjectID of the started task), DELETE nothing.
 */
@Slf4j
public abstract class AbstractSFMSoapOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SFMSoapOutputConfiguration configuration;

    private final SoapConnectionService connectionService;

    private final SoapApiObjectService apiObjectService;

    private final SoapResponseService responseService;

    private final RecordBuilderFactory factory;

    private final I18n i18n;

    private transient SFMSoapEx soap;

    protected AbstractSFMSoapOutput(final SFMSoapOutputConfiguration configuration,
            final SoapConnectionService connectionService, final SoapApiObjectService apiObjectService,
            final SoapResponseService responseService, final RecordBuilderFactory factory, final I18n i18n) {
        this.configuration = configuration;
        this.connectionService = connectionService;
        this.apiObjectService = apiObjectService;
        this.responseService = responseService;
        this.factory = factory;
        this.i18n = i18n;
    }

    public void afterGroup(final List<Record> records, final OutputEmitter<Record> output) {
        // A null or empty group sends nothing, emits nothing and opens no connection.
        if (records == null || records.isEmpty()) {
            return;
        }
        final OperationType operation = configuration.getOperationType();
        // An operation that isOutputOperation rejects is refused before any connection is made.
        if (operation == null || !operation.isOutputOperation()) {
            throw new ComponentException(i18n.errOperationFailed(String.valueOf(operation), "not an output operation"));
        }
        // The first group connects with the dataset's datastore; later groups pass the existing
        // port to refreshIfNeed and keep whatever it returns.
        soap = soap == null ? connectionService.getConnection(configuration.getDataset().getDatastore())
                : connectionService.refreshIfNeed(soap);
        // All records are converted before any request, so a conversion error aborts the whole
        // group with nothing sent.
        final List<APIObject> objects = apiObjectService.toApiObjects(configuration, records);
        switch (operation) {
        case CREATE:
            create(objects, output);
            break;
        case UPDATE:
            update(objects, output);
            break;
        case DELETE:
            delete(objects);
            break;
        case PERFORM:
            perform(objects, output);
            break;
        // Any other output operation is sent as a schedule.
        default:
            schedule(objects, output);
            break;
        }
    }

    private void create(final List<APIObject> objects, final OutputEmitter<Record> output) {
        final CreateRequest request = new CreateRequest();
        // One request carries the whole group, and rows are emitted in the order the response
        // lists its results.
        request.getObjects().addAll(objects);
        final CreateResponse response = soap.create(request);
        // Rows are emitted only after check returns, so a failure raised there stops the group
        // before any row goes out.
        check(response.getOverallStatus(), response.getResults(), OperationType.CREATE);
        for (final CreateResult result : response.getResults()) {
            output.emit(factory.newRecordBuilder()
                    .with(entry("NewID", Schema.Type.INT), result.getNewID())
                    .with(entry("NewObjectID", Schema.Type.STRING), result.getNewObjectID())
                    .build());
        }
    }

    private void update(final List<APIObject> objects, final OutputEmitter<Record> output) {
        final UpdateRequest request = new UpdateRequest();
        request.getObjects().addAll(objects);
        final UpdateResponse response = soap.update(request);
        check(response.getOverallStatus(), response.getResults(), OperationType.UPDATE);
        for (final UpdateResult result : response.getResults()) {
            output.emit(factory.newRecordBuilder()
                    .with(entry("ID", Schema.Type.INT), result.getObject() == null ? null : result.getObject().getId())
                    .build());
        }
    }

    private void delete(final List<APIObject> objects) {
        final DeleteRequest request = new DeleteRequest();
        request.getObjects().addAll(objects);
        final DeleteResponse response = soap.delete(request);
        // Nothing is emitted for deletes, in line with the empty DELETE schema.
        check(response.getOverallStatus(), response.getResults(), OperationType.DELETE);
    }

    private void perform(final List<APIObject> objects, final OutputEmitter<Record> output) {
        final PerformRequestMsg request = new PerformRequestMsg();
        // The configured action name, such as start, is sent along with every definition in the
        // request.
        request.setAction(configuration.getAction());
        request.getDefinitions().addAll(objects);
        final PerformResponseMsg response = soap.perform(request);
        check(response.getOverallStatus(), response.getResults(), OperationType.PERFORM);
        response.getResults().forEach(it -> output.emit(actionRecord(it, it.getTask())));
    }

    private void schedule(final List<APIObject> objects, final OutputEmitter<Record> output) {
        final ScheduleRequestMsg request = new ScheduleRequestMsg();
        request.setAction(configuration.getAction());
        try {
            // The schedule is built once from the configuration and shared by every interaction in
            // the request; DatatypeConfigurationException is wrapped as unchecked.
            request.setSchedule(SoapScheduleRequestBuilder.makeScheduleDefinition(configuration));
        } catch (final DatatypeConfigurationException e) {
            throw new ComponentException(e.getMessage(), e);
        }
        request.getInteractions().addAll(objects);
        final ScheduleResponseMsg response = soap.schedule(request);
        check(response.getOverallStatus(), response.getResults(), OperationType.SCHEDULE);
        response.getResults().forEach(it -> output.emit(actionRecord(it, it.getTask())));
    }

    /** Logs the message of each failed result, then lets the overall status decide. */
    private void check(final String overallStatus, final List<? extends Result> results, final OperationType operation) {
        // Any status code other than exactly OK counts as failed and is logged with its ordinal;
        // logging alone does not stop the group.
        results.stream().filter(it -> !"OK".equals(it.getStatusCode()))
                .forEach(it -> log.error("{} #{}: {} {}", operation.getName(), it.getOrdinalID(), it.getStatusCode(), it.getStatusMessage()));
        responseService.handleResponse(overallStatus, operation);
    }

    /**
     * A null task gives null ID columns, while the status code and message are still reported.
     */
    private Record actionRecord(final Result result, final TaskResult task) {
        return factory.newRecordBuilder()
                .with(entry("ID", Schema.Type.STRING), task == null ? null : task.getId())
                .with(entry("InteractionObjectID", Schema.Type.STRING), task == null ? null : task.getInteractionObjectID())
                .with(entry("StatusCode", Schema.Type.STRING), result.getStatusCode())
                .with(entry("StatusMessage", Schema.Type.STRING), result.getStatusMessage())
                .build();
    }

    private Schema.Entry entry(final String name, final Schema.Type type) {
        // Columns are nullable, so null ids and messages are accepted.
        return factory.newEntryBuilder().withName(name).withType(type).withNullable(true).build();
    }
}
