/*
 * Collects a group of input records and turns them into one JSON body for the stewardship service.
 * At startup it fetches the sprint's field list and resolves the assignee once. For each group,
 * updateConfigInProcess maps every record onto those server fields and adds external id, priority,
 * assignee and tags. It then serialises all records as one StewardData and stores the text in the
 * body of the request config it receives. Values become strings: datetimes as ISO instants, bytes
 * as Base64, and every other type through string access.
 */
package org.talend.components.stewardship.output;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.components.stewardship.processor.AbstractStewardProcessor;
import org.talend.components.stewardship.service.JsonService;
import org.talend.components.stewardship.service.ParamService;
import org.talend.components.stewardship.service.StewardService;
import org.talend.components.stewardship.service.StewardshipI18n;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

@Version
@Slf4j
@Icon(value = Icon.IconType.CUSTOM, custom = "Output")
@Processor(name = "Output")
@Documentation("Creates or updates records in Data Stewardship.")
public class StewardshipOutput extends AbstractStewardProcessor<StewardshipOutputConfiguration> {

    /**
     * Field list reported by the server for the sprint. It is empty until postConstruct, and is
     * transient so it is rebuilt there rather than serialised.
     */
    private transient List<StewardService.FieldSchema> serverSchema = Collections.emptyList();

    /**
     * Assignee id resolved once and shared by every record. It is null when evaluateAssignee
     * yields nothing, which leaves stewardAssigneeId out of the JSON.
     */
    private transient String evaluatedAssigneeId;

    public StewardshipOutput(final StewardshipOutputConfiguration configuration, final HTTPClientService client,
            final RecordBuilderService recordBuilder, final TranslateOutputService translateService, final I18n i18n,
            final JsonService jsonService, final StewardshipI18n stewardsI18n, final StewardService stewardService,
            final ParamService paramService) {
        super(configuration, client, recordBuilder, translateService, i18n, jsonService, stewardsI18n, stewardService,
                paramService);
    }

    @PostConstruct
    @Override
    public void postConstruct() {
        // Runs the base setup before this method reads originalConfig and uses the services.
        super.postConstruct();
        final StewardshipDataset dataset = originalConfig.getDataset();
        // One server call per processor instance, not one per group.
        this.serverSchema = stewardService.sprintFields(dataset);
        this.evaluatedAssigneeId = paramService.evaluateAssignee(dataset, originalConfig.getMetadata().getAssignee()) //
                .orElse(null);
    }

    @Override
    protected void updateConfigInProcess(final RequestConfig config, final List<Record> inputList) {
        final List<StewardRecord> records = new ArrayList<>();
        // The Collectors.toMap below throws IllegalStateException if two entries resolve to the
        // same key, for example when one entry's raw name equals another entry's name.
        for (final Record input : inputList) {
            // Entries keyed by raw name when present, otherwise by name
            Map<String, Schema.Entry> map = input.getSchema().getEntries().stream() //
                    .collect(Collectors.toMap(it -> Optional.ofNullable(it.getRawName()) //
                            .filter(StringUtils::isNotBlank) //
                            .orElse(it.getName()), Function.identity()));
            // Fields follow the server schema's order, and input columns the server does not list
            // are dropped. A server field with no matching input entry gets a null value, which is
            // still written because StewardField.value is ALWAYS included.
            final List<StewardField> fields = serverSchema.stream() //
                    .map(it -> new StewardField(it.name(),
                            toStewardshipValue(input, map.get(it.name())))) //
                    .toList();
            // Taken from an input column of that name; when getOptionalString is empty, externalId
            // is null and is omitted from the JSON.
            final String externalId = input.getOptionalString("QDS_EXTERNAL_ID") //
                    .orElse(null);
            // Priority, assignee and tags come from configuration, so every record in the group
            // carries the same values.
            final String priority = originalConfig.getMetadata().evaluatePriority();
            final String stewardAssigneeId = evaluatedAssigneeId;
            final Collection<String> tags = originalConfig.getMetadata().getTags();
            records.add(new StewardRecord(fields, externalId, priority, stewardAssigneeId, tags));
        }

        // A single StewardData wraps the records of the whole group, so one body is written per
        // call.
        final String content = jsonService.toJson(new StewardData(records));
        config.getDataset().getBody().setTextContent(content);
    }

    @Override
    @AfterGroup
    public void process(@Input final List<Record> input) {
        // With @AfterGroup the framework hands the buffered group as a list; the work is delegated
        // to the base processor.
        super.process(input);
    }

    /**
     * Returns null for a null entry, so a server field with no input column yields a null value.
     * The column is read by getName(), while the map lookup above also matched raw names. Example
     * for BYTES: {1, 2, 3} becomes "AQID".
     */
    private static String toStewardshipValue(final Record input, final Schema.Entry entry) {
        if (entry == null) {
            return null;
        }
        final String columnName = entry.getName();
        if (entry.getType() == Schema.Type.DATETIME) {
            return input.getOptionalDateTime(columnName) //
                    .map(it -> it.format(DateTimeFormatter.ISO_INSTANT)) //
                    .orElse(null);
        } else if (entry.getType() == Schema.Type.BYTES) {
            return input.getOptionalBytes(columnName) //
                    .map(it -> Base64.getEncoder().encodeToString(it)) //
                    .orElse(null);
        }
        // Every type other than DATETIME and BYTES is read with getOptionalString.
        return input.getOptionalString(columnName) //
                .orElse(null);
    }

    public record StewardData(
            List<StewardRecord> data) implements Serializable {
    }

    /**
     * Null externalId, priority and stewardAssigneeId are left out, and tags are left out when
     * null or empty.
     */
    public record StewardRecord(
            List<StewardField> fields,
            @JsonInclude(JsonInclude.Include.NON_NULL)
            String externalId,
            @JsonInclude(JsonInclude.Include.NON_NULL)
            String priority,
            @JsonInclude(JsonInclude.Include.NON_NULL)
            String stewardAssigneeId,
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            Collection<String> tags) implements Serializable {
    }

    /**
     * value is written even when null, so each server field appears in the payload.
     */
    public record StewardField(
            String name,
            @JsonInclude(JsonInclude.Include.ALWAYS)
            String value) implements Serializable {
    }
}
