package org.talend.components.datastewardship.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talend.components.datastewardship.source.DSInputMapperConfiguration;
import org.talend.datastewardship.client.CampaignDetail;
import org.talend.datastewardship.client.CampaignDetail.RecordField;
import org.talend.datastewardship.client.TDSClient;
import org.talend.datastewardship.client.TDSUtils;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;

/**
 * Helpers of the campaign components: the task metadata columns (TDS_*), the task query of the input and the
 * flattening of tasks into rows.
 */
public final class TdsUtils {

    /**
     * A list choice with this value means the matching free-text field is used instead.
     */
    public static final String CUSTOM = "Custom";

    private TdsUtils() {
    }

    public static boolean isCustom(final String value) {
        return CUSTOM.equals(value);
    }

    public static boolean isMerging(final CampaignType type) {
        return type == CampaignType.MERGING;
    }

    public static boolean isGrouping(final CampaignType type) {
        return type == CampaignType.GROUPING;
    }

    public static boolean isArbitration(final CampaignType type) {
        return type == CampaignType.ARBITRATION;
    }

    public static boolean isDateType(final Schema.Entry entry) {
        return entry.getType() == Schema.Type.DATETIME;
    }

    /**
     * The task metadata columns that follow the campaign's fields. Every campaign: id, state, assignee, priority,
     * tags, due date, external id, creation and last update; arbitration and grouping: the arbitration; grouping and
     * merging: the group id and the match score; merging, unless golden records only: master flag, source and rating.
     */
    public static List<RecordField> getMetadataFields(final CampaignType type, final boolean goldenOnly) {
        final List<RecordField> fields = new ArrayList<>();
        fields.add(new RecordField("TDS_ID", "text"));
        fields.add(new RecordField("TDS_STATE", "text"));
        fields.add(new RecordField("TDS_ASSIGNEE", "text"));
        fields.add(new RecordField("TDS_PRIORITY", "integer"));
        fields.add(new RecordField("TDS_TAGS", "text"));
        fields.add(new RecordField("TDS_DUE_DATE", "timestamp"));
        fields.add(new RecordField("TDS_EXTERNAL_ID", "text"));
        fields.add(new RecordField("TDS_CREATION", "timestamp"));
        fields.add(new RecordField("TDS_LAST_UPDATE", "timestamp"));
        // Only arbitration and grouping campaigns get an arbitration column.
        if (isArbitration(type) || isGrouping(type)) {
            fields.add(new RecordField("TDS_ARBITRATION", "text"));
        }
        if (isGrouping(type) || isMerging(type)) {
            fields.add(new RecordField("TDS_GID", "text"));
            fields.add(new RecordField("TDS_SCORE", "decimal"));
        }
        // The && binds tighter than ||: grouping always gets TDS_SOURCE, merging only when not
        // golden-only.
        if (isGrouping(type) || isMerging(type) && !goldenOnly) {
            fields.add(new RecordField("TDS_SOURCE", "text"));
        }
        if (isMerging(type) && !goldenOnly) {
            fields.add(new RecordField("TDS_MASTER", "boolean"));
            fields.add(new RecordField("TDS_RATING", "decimal"));
        }
        return fields;
    }

    /** The name of the campaign's state of a label; the text itself when no state has that label (it is a name). */
    public static String getCampaignStateNameByLabel(final TDSClient client, final String campaign, final String label)
            throws IOException {
        final CampaignDetail detail = client.fetchCampaignDetail(campaign);
        final String name = detail.getStateName(label);
        // A label that no state has is taken to already be a state name.
        return name == null ? label : name;
    }

    /**
     * The "query" of the input's tasks, its filters joined by "and": a custom state, the assignee ("No Assignee": none),
     * the priority, any of the tags, the arbitration choice and the user's own query. A state chosen from the list is
     * sent apart (TDSClient.getTasks with a state); "Any ..." values filter nothing.
     */
    public static Map<String, Object> buildQueryParameter(final TDSClient client, final String campaign,
            final DSInputMapperConfiguration config) {
        final List<String> filters = new ArrayList<>();
        // A state filter is added only for a custom state. Fetch failures become a
        // ComponentException that carries the message.
        if (isCustom(config.getTaskState()) && StringUtils.isNotBlank(config.getCustomState())) {
            try {
                filters.add("currentState = " + TDSUtils.quote(getCampaignStateNameByLabel(client, campaign, config.getCustomState().trim())));
            } catch (final IOException e) {
                throw new ComponentException("fetch campaign states failed! " + e.getMessage());
            }
        }
        final String assignee = isCustom(config.getTaskAssignee()) ? config.getCustomAssignee() : config.getTaskAssignee();
        // Compared untrimmed, so "No Assignee" and "Any Assignee" match only when written exactly.
        if ("No Assignee".equals(assignee)) {
            filters.add("assignee is null");
        } else if (StringUtils.isNotBlank(assignee) && !"Any Assignee".equals(assignee)) {
            filters.add("assignee = " + TDSUtils.quote(assignee.trim()));
        }
        final String priority = isCustom(config.getTaskPriority()) ? config.getCustomPriority() : config.getTaskPriority();
        // "ANY_PRIORITY" filters nothing. Any other value is quoted as given, for example "2" for
        // MEDIUM.
        if (StringUtils.isNotBlank(priority) && !"ANY_PRIORITY".equals(priority)) {
            filters.add("priority = " + TDSUtils.quote(priority.trim()));
        }
        if (StringUtils.isNotBlank(config.getTaskTags())) {
            final List<String> tags = new ArrayList<>();
            // Split on commas with blanks dropped: "a, ,b" gives tags a and b.
            for (final String tag : config.getTaskTags().split(",")) {
                if (StringUtils.isNotBlank(tag)) {
                    tags.add(tag.trim());
                }
            }
            filters.add("tags in " + TDSUtils.buildInTQL(tags));
        }
        if (StringUtils.isNotBlank(config.getArbitrationChoice()) && !"ANY_CHOICE".equals(config.getArbitrationChoice())) {
            filters.add("arbitration = " + TDSUtils.quote(config.getArbitrationChoice()));
        }
        if (StringUtils.isNotBlank(config.getSearchQuery())) {
            // Parenthesised so an "or" in the user's query cannot bind across the joined "and"
            // filters.
            filters.add("(" + config.getSearchQuery().trim() + ")");
        }
        final Map<String, Object> parameters = new HashMap<>();
        // With no filters the query is an empty string. Assignee bob and priority 2 give "assignee
        // = … and priority = …".
        parameters.put("query", String.join(" and ", filters));
        return parameters;
    }

    /**
     * The rows of tasks, keyed by the schema's entry names (values read by the entries' original names): one per task,
     * its record and metadata; for a merging campaign the golden record (TDS_MASTER true) and, unless golden records
     * only, each source record; for a grouping campaign each record of the group. Values are converted later
     * (DSService.convertToRecord, as strings with a lax schema).
     */
    public static List<Map<String, Object>> processResponse(final List<Map<String, Object>> tasks, final CampaignType type,
            final Schema schema, final boolean goldenOnly, final boolean laxSchema) {
        final List<Map<String, Object>> rows = new ArrayList<>();
        for (final Map<String, Object> task : tasks) {
            // Every metadata key is set whatever the campaign type. The schema projection at the
            // end keeps only the columns present.
            final Map<String, Object> metadata = new HashMap<>();
            metadata.put("TDS_ID", task.get("id"));
            metadata.put("TDS_STATE", task.get("currentState"));
            metadata.put("TDS_ASSIGNEE", task.get("assignee"));
            metadata.put("TDS_PRIORITY", task.get("priority"));
            // Tags become one comma-joined string and are left out when the value is not a
            // collection.
            if (task.get("tags") instanceof Collection) {
                metadata.put("TDS_TAGS", ((Collection<?>) task.get("tags")).stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
            metadata.put("TDS_DUE_DATE", task.get("dueDate"));
            metadata.put("TDS_EXTERNAL_ID", task.get("externalID"));
            metadata.put("TDS_CREATION", task.get("creation"));
            metadata.put("TDS_LAST_UPDATE", task.get("lastUpdate"));
            metadata.put("TDS_ARBITRATION", task.get("arbitration"));
            // The group id is the task's own id.
            metadata.put("TDS_GID", task.get("id"));
            metadata.put("TDS_SCORE", task.get("matchScore"));
            final List<Map<String, Object>> sources = sourceRecords(task);
            if (isMerging(type) || isGrouping(type)) {
                // The golden row comes before the source rows and exists only when "record" is a
                // map.
                if (isMerging(type) && task.get("record") instanceof Map) {
                    final Map<String, Object> golden = row((Map<String, Object>) task.get("record"), metadata);
                    golden.put("TDS_MASTER", true);
                    rows.add(golden);
                }
                // Grouping always emits its records; merging emits sources only when not
                // golden-only.
                if (isGrouping(type) || !goldenOnly) {
                    for (final Map<String, Object> source : sources) {
                        final Map<String, Object> row = row((Map<String, Object>) source.get("record"), metadata);
                        // Set after the copy, so these keys win over same-named record fields.
                        row.put("TDS_MASTER", false);
                        row.put("TDS_SOURCE", source.get("source"));
                        row.put("TDS_RATING", source.get("rating"));
                        rows.add(row);
                    }
                }
            } else {
                // Other campaign types give one row per task. A missing record leaves only the
                // metadata.
                rows.add(row((Map<String, Object>) task.get("record"), metadata));
            }
        }
        return rows.stream().map(row -> {
            final Map<String, Object> out = new LinkedHashMap<>();
            // Values are looked up by original field name and stored under the entry name, in
            // schema order. A missing key yields null.
            schema.getEntries().forEach(e -> out.put(e.getName(), row.get(e.getOriginalFieldName())));
            return out;
        }).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> sourceRecords(final Map<String, Object> task) {
        final Object sources = task.get("sourceRecords");
        // A missing or non-list "sourceRecords" gives no source rows.
        return sources instanceof List ? (List<Map<String, Object>>) sources : List.of();
    }

    private static Map<String, Object> row(final Map<String, Object> record, final Map<String, Object> metadata) {
        final Map<String, Object> row = new HashMap<>(metadata);
        if (record != null) {
            // Record fields are added after the metadata, so a field named like a TDS_* key
            // replaces it.
            row.putAll(record);
        }
        return row;
    }
}
