/*
 * Reads Data Stewardship records for the dataset's sprint through the generic HTTP input, then
 * flattens each into a record with QDS_ columns plus one column per custom field.
 * translateConfiguration builds a GET request with next-link pagination and an optional page
 * limit. postConstruct validates the token and appends filter query parameters before the base
 * setup runs. next queues each record id in a shared pending list; when marking is enabled,
 * onPageDone sends those ids to be consumed and then empties the list. HTTP errors become
 * exceptions that include the response body when it can be read.
 */
package org.talend.components.stewardship.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.common.httpclient.api.HTTPClientException;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Param;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.configuration.pagination.NextLinkStrategyConfig;
import org.talend.components.http.configuration.pagination.Pagination;
import org.talend.components.http.input.AbstractHTTPInput;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.stewardship.common.RequestBuilder;
import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.components.stewardship.service.ParamService;
import org.talend.components.stewardship.service.StewardshipI18n;
import org.talend.components.stewardship.service.Validator;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;

@Documentation("Stewardship task input component.")
@Slf4j
public class StewardshipInput extends AbstractHTTPInput<StewardshipInputConfiguration> {

    /**
     * Typed copy of the configuration also handed to the base class, read here for the dataset,
     * metadata and consumption settings.
     */
    private final StewardshipInputConfiguration stewardConfig;

    private final ParamService paramService;

    private final StewardshipI18n dsI18n;

    private final Validator validator;

    private final StewardshipInputService inputService;

    /**
     * Ids returned by next() since the last onPageDone() call; not serialized.
     */
    private final transient List<String> pendingConsumeRecordIds = new ArrayList<>();

    /**
     * Injected runtime context, passed on to build the base request and the consume call's context
     * header.
     */
    @RuntimeContext
    private transient RuntimeContextHolder context;

    public StewardshipInput(final StewardshipInputConfiguration config, final HTTPClientService client,
            final RecordBuilderService recordBuilder, final I18n i18n, final StewardshipI18n dsI18n,
            final ParamService paramService, final Validator validator, final StewardshipInputService inputService) {

        super(config, client, recordBuilder, i18n);
        this.stewardConfig = config;
        this.dsI18n = dsI18n;
        this.paramService = paramService;
        this.validator = validator;
        this.inputService = inputService;
    }

    @Override
    protected RequestConfig translateConfiguration(final StewardshipInputConfiguration config) {
        final StewardshipDataset stewardDataset = config.getDataset();

        // Starts from the shared base request for the dataset and context, then overrides the
        // method, resource, pagination, limit and selector.
        final RequestConfig request = RequestBuilder.buildBaseRequestConfig(stewardDataset, context);

        final Dataset httpDataset = request.getDataset();
        httpDataset.setMethodType("GET");

        // The resource path is derived from the dataset's sprint.
        httpDataset.setResource(RequestBuilder.recordsURI(stewardDataset.getSprint()));

        // pagination
        httpDataset.setHasPagination(true);
        final Pagination pagination = new Pagination();
        pagination.setStrategy(Pagination.Strategy.NEXT_LINK);
        // The URL of the next page is read from links.next.href in each response.
        pagination.setNextLinkStrategyConfig(new NextLinkStrategyConfig().setNextLinkPath(".links.next.href"));
        httpDataset.setPagination(pagination);

        // A limit query parameter is added only for a positive batch size: 50 adds limit=50, while
        // null, 0 or a negative value adds nothing.
        if (config.getBatchSize() != null && config.getBatchSize() > 0) {
            final Param param = new Param().setKey("limit").setValue(String.valueOf(config.getBatchSize()));
            httpDataset.getQueryParams().add(param);
        }

        // Records are taken from the data member of each response page.
        httpDataset.setSelector(".data");
        return request;
    }

    @Override
    @PostConstruct
    public void postConstruct() {
        final StewardshipDataset stewardDataset = stewardConfig.getDataset();
        final InputRecordMetadata metadata = stewardConfig.getMetadata();

        // validate the token as soon as possible to fail fast
        validator.validateToken(stewardDataset.getDatastore().getToken());

        // Filter parameters are appended to the already translated HTTP dataset and the
        // query-params flag is switched on, all before super.postConstruct() runs.
        Dataset httpDataset = getConfig().getDataset();
        httpDataset.setHasQueryParams(true);
        httpDataset.getQueryParams() //
                .addAll(paramService.addInputFilters(stewardDataset, //
                        metadata, stewardConfig.getConsumption()));

        super.postConstruct();
    }

    /**
     * When marking is on and ids are pending, sends them in one consume call. Once that call
     * returns, the list is cleared in either case, so the next batch holds only ids read since
     * then, and the list does not keep growing when marking is off.
     */
    protected void onPageDone() {
        if (stewardConfig.isMarkRecordsAsConsumed() && !pendingConsumeRecordIds.isEmpty()) {
            inputService.consumeRecords(stewardConfig.getDataset(), context, pendingConsumeRecordIds);
        }
        pendingConsumeRecordIds.clear();
    }

    @Override
    @Producer
    public Record next() {
        // A null from the base input means no more records, and it is passed straight through.
        final Record originalRecord = super.next();
        if (originalRecord == null) {
            return null;
        }

        // A fresh builder is used so the output holds only the mapped columns below, not the raw
        // response fields.
        final Record.Builder recordBuilder = getRecordBuilder().getRecordBuilderFactory().newRecordBuilder();
        // The id both fills QDS_ID and is queued for consumption; records without an id are still
        // emitted but are never marked consumed.
        originalRecord.getOptionalString("id").ifPresent(it -> {
            recordBuilder.withString("QDS_ID", it);
            pendingConsumeRecordIds.add(it);
        });
        originalRecord.getOptionalString("workflowState").ifPresent(it -> recordBuilder.withString("QDS_STATE", it));

        // The nested assignee and last-modifier objects are each flattened into id, name and email
        // columns.
        originalRecord.getOptionalRecord("stewardAssignee").ifPresent(it -> {
            recordBuilder.withString("QDS_ASSIGNEE_ID", it.getString("id"));
            recordBuilder.withString("QDS_ASSIGNEE_NAME", it.getString("name"));
            recordBuilder.withString("QDS_ASSIGNEE_EMAIL", it.getString("email"));
        });
        originalRecord.getOptionalString("createdAt").ifPresent(it -> recordBuilder.withString("QDS_CREATION", it));
        originalRecord.getOptionalString("lastModifiedAt").ifPresent(it -> recordBuilder.withString("QDS_LAST_UPDATE", it));
        originalRecord.getOptionalRecord("lastModifier").ifPresent(it -> {
            recordBuilder.withString("QDS_LAST_UPDATED_BY_ID", it.getString("id"));
            recordBuilder.withString("QDS_LAST_UPDATED_BY_NAME", it.getString("name"));
            recordBuilder.withString("QDS_LAST_UPDATED_BY_EMAIL", it.getString("email"));
        });
        originalRecord.getOptionalString("priority").ifPresent(it -> recordBuilder.withString("QDS_PRIORITY", it));
        // Tags become one comma-joined string: ["red","vip"] gives "red,vip", and an empty array
        // gives an empty string.
        originalRecord.getOptionalArray(String.class, "tags").ifPresent(it -> {
            recordBuilder.withString("QDS_TAGS", String.join(",", it));
        });
        originalRecord.getOptionalString("externalId").ifPresent(it -> recordBuilder.withString("QDS_EXTERNAL_ID", it));

        // Each custom field adds a column named by its name and holding its value, so {name: city,
        // value: Paris} gives the column city = Paris after the fixed QDS_ columns.
        originalRecord.getOptionalArray(Record.class, "fields").ifPresent(it -> {
            for (Record field : it) {
                recordBuilder.withString(field.getString("name"), field.getString("value"));
            }
        });
        return recordBuilder.build();
    }

    /**
     * Builds the exception for an error response, carrying the status, the reason and the body. If
     * reading the body throws HTTPClientException, the base I18n message with only the status and
     * reason is used instead.
     */
    protected Optional<BiFunction<HTTPClient.HTTPResponse, I18n, ComponentException>> getComponentExceptionOnDieOnError() {
        return Optional.of((BiFunction<HTTPClient.HTTPResponse, I18n, ComponentException>) (response, i18n) -> {
            try {
                final String bodyAsString = response.getBodyAsString();
                return new ComponentException(
                        dsI18n.responseStatusIsNotOK(response.getStatus().getCodeWithReason(), bodyAsString));
            } catch (HTTPClientException e) {
                return new ComponentException(i18n.responseStatusIsNotOK(response.getStatus().getCodeWithReason()));
            }
        });
    }
}
