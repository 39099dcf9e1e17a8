/*
 * Processor that deletes Data Stewardship records in one of two modes, chosen by the deleteById
 * flag. In delete-by-id mode, each input group is handled after the group ends:
 * updateConfigInProcess reads the configured column from every record into a JSON body, and the
 * parent processor sends the request prepared by TranslateDeleteService. In delete-by-filter mode,
 * input only triggers one DELETE call, whose query parameters carry the filters; the response's
 * deleted ids are counted into NB_LINE_DELETED and logged. postConstruct checks the id column
 * before the parent set-up runs.
 */
package org.talend.components.stewardship.delete;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.common.httpclient.api.QueryConfiguration;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.stewardship.processor.AbstractStewardProcessor;
import org.talend.components.stewardship.service.JsonService;
import org.talend.components.stewardship.service.ParamService;
import org.talend.components.stewardship.service.StewardService;
import org.talend.components.stewardship.service.StewardshipI18n;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;

@Version(value = 2, migrationHandler = StewardshipDeleteMigration.class)
@Icon(value = Icon.IconType.CUSTOM, custom = "Delete")
@Processor(name = "Delete")
@ReturnVariables.ReturnVariable(value = "NB_LINE_DELETED", availability = ReturnVariables.ReturnVariable.AVAILABILITY.AFTER, type = Integer.class, description = "Number of removed records")
@Documentation("Deletes records from Data Stewardship.")
@Slf4j
public class StewardshipDelete extends AbstractStewardProcessor<StewardshipDeleteConfiguration> {

    /**
     * Makes the filter path send its DELETE only once per processor instance, even though process
     * runs after every group. The field is transient, so a deserialized copy starts again at
     * false.
     */
    private transient boolean deleteByFilterFired = false;

    public StewardshipDelete(final StewardshipDeleteConfiguration configuration,
            final HTTPClientService client,
            final RecordBuilderService recordBuilder,
            final TranslateDeleteService translateService,
            final I18n i18n,
            final JsonService jsonService,
            final StewardshipI18n stewardsI18n,
            final StewardService stewardService,
            final ParamService paramService) {
        super(configuration, client, recordBuilder, translateService,
                i18n, jsonService, stewardsI18n, stewardService, paramService);
    }

    /**
     * Validate configuration before any execution.
     * Only enforces the local requirement of a column name when delete-by-id is enabled.
     */
    @Override
    @PostConstruct
    public void postConstruct() {
        // Raises a user error when delete-by-id is on but the column name is null, empty or only
        // whitespace. The check runs before super.postConstruct, so the parent set-up never sees
        // such a configuration.
        if (originalConfig.isDeleteById() && StringUtils.isBlank(originalConfig.getDeleteByColumn())) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, stewardsI18n.requiredProperty("configuration.deleteByColumn"));
        }
        super.postConstruct();
    }

    /**
     * Build the delete-by-id body with the IDs of the records coming from the input flow.
     * Only invoked when {@code deleteById} is enabled.
     */
    protected void updateConfigInProcess(final RequestConfig config, final List<org.talend.sdk.component.api.record.Record> inputList) {
        if (!originalConfig.isDeleteById()) {
            return;
        }

        final String deleteByColumn = originalConfig.getDeleteByColumn();
        final List<String> records = new ArrayList<>();

        for (final org.talend.sdk.component.api.record.Record input : inputList) {
            // A record that yields no value for the column ends the whole group with a user error
            // naming that column, so no record's id is silently left out of the body.
            final Optional<String> optionalId = input.getOptionalString(deleteByColumn);
            if (!optionalId.isPresent()) {
                throw new ComponentException(ComponentException.ErrorOrigin.USER,
                        stewardsI18n.fieldNotFound(deleteByColumn));
            }
            // Ids keep input order and duplicates are kept: inputs with ids a, b, a give the list
            // [a, b, a].
            optionalId.ifPresent(records::add);
        }

        // The body holds a single recordIdsToDelete list, for example ids a and b for a two-record
        // group. Setting the text content replaces whatever the previous group wrote, so each
        // request carries only its own group's ids.
        final String content = jsonService.toJson(new StewardDeleteById(records));
        config.getDataset().getBody().setTextContent(content);
    }

    @Override
    @AfterGroup
    public void process(@Input final List<org.talend.sdk.component.api.record.Record> input,
            @Output final OutputEmitter<org.talend.sdk.component.api.record.Record> main) {
        // In id mode every group leads to a request. In filter mode only the first group does and
        // later groups are ignored, so the number of input rows has no bearing on what gets
        // deleted.
        if (originalConfig.isDeleteById()) {
            super.process(input);
        } else if (!deleteByFilterFired) {
            deleteByFilterFired = true;
            invokeDeleteByFilter();
        }
    }

    /**
     * Invoke the delete-by-filter API once. The delete filters are sent as query
     * parameters by {@link TranslateDeleteService}, and the deleted record ids are
     * read from the {@code recordIdsDeleted} field of the JSON response.
     */
    private void invokeDeleteByFilter() {
        try {
            final QueryConfiguration queryConfig = client.convertConfiguration(getConfig(), null);
            // The request is built from the processor's current config. The configured
            // die-on-error flag and the processor's exception for that case are handed to the
            // client along with it.
            final HTTPClient.HTTPResponse<?> response = client.invoke(queryConfig, getConfig().isDieOnError(),
                    this.getComponentExceptionOnDieOnError());
            final String body = response.getBodyAsString();
            final DeleteByFilterResponse parsed = jsonService.fromJson(body, DeleteByFilterResponse.class);
            // A response where recordIdsDeleted is absent or null counts as zero deletions instead
            // of failing. For example, ["x","y"] sets NB_LINE_DELETED to 2 and logs [x, y].
            final List<String> ids = parsed.recordIdsDeleted() != null
                    ? parsed.recordIdsDeleted()
                    : Collections.emptyList();
            putRemoveRowsVariable(ids.size());
            log.info(stewardsI18n.deletedRecordsCount(ids.size()));
            log.info(stewardsI18n.deletedRecordIds(ids.toString()));
        } catch (final ComponentException e) {
            // ComponentExceptions are rethrown unchanged so their origin and message survive. Any
            // other failure, such as a JSON parse error, goes through the shared conversion
            // helper.
            throw e;
        } catch (final Exception e) {
            throw this.convertRaisedExceptionToComponentException(e, i18n);
        }
    }

    private void putRemoveRowsVariable(final int removedRowsCount) {
        // When no runtime context is present, the count is not stored and appears only in the log
        // lines of invokeDeleteByFilter.
        if (context != null) {
            context.set("NB_LINE_DELETED", removedRowsCount);
        }
    }

    /**
     * Package-private, so code in this package can supply the runtime context holder directly.
     */
    void setContext(final RuntimeContextHolder context) {
        this.context = context;
    }

    /**
     * Shape of the delete-by-id JSON body: one field, recordIdsToDelete, listing the ids collected
     * from the input group.
     */
    public record StewardDeleteById(List<String> recordIdsToDelete) implements Serializable {
    }

    /**
     * Subset of the delete-by-filter response we care about. Unknown fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DeleteByFilterResponse(List<String> recordIdsDeleted) implements Serializable {
    }
}
