/*
 * Turns incoming records into Data Stewardship tasks for one campaign, either creating or updating
 * them in batches or deleting them by id. On the first record, onNext opens the TDS client and
 * reads the campaign settings. After that it either queues task ids or builds one task map per
 * record. For merging and grouping campaigns, consecutive records that share a group id are folded
 * into a single task. afterGroup and release send the buffered work through submit, which counts
 * accepted and rejected tasks. The taskObjs buffer, the current taskObj, the last groupId and the
 * submitBatch threshold are state shared across calls.
 */
package org.talend.components.datastewardship.output;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.talend.components.datastewardship.common.CampaignType;
import org.talend.components.datastewardship.common.TdsConstants;
import org.talend.components.datastewardship.common.TdsUtils;
import org.talend.components.datastewardship.migration.CampaignConfigurationMigration;
import org.talend.components.datastewardship.service.DSService;
import org.talend.datastewardship.client.TDSClient;
import org.talend.datastewardship.client.TDSUtils;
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

/**
 * Version 2 with a migration handler means configurations saved at an earlier version pass through
 * CampaignConfigurationMigration before the constructor receives them.
 */
@Slf4j
@Version(value = 2, migrationHandler = CampaignConfigurationMigration.class)
@Icon(value = Icon.IconType.CUSTOM, custom = "DataStewardship-connector")
@Processor(name = "DSOutput")
@Documentation("Create/Delete tasks in the TDS database.")
public class DSOutput implements Serializable {

    private final DSOutputConfiguration configuration;

    private final DSService service;

    private final String campaignName;

    // filter config
    private CampaignType campaignType;

    private String taskTags;

    private List<DSTaskComments> comments;

    private String taskPriority;

    private String taskAssignee;

    private String arbitrationChoice;

    private String taskState;

    private TDSClient tdsClient;

    /**
     * Set by lazyInit so that the client and the campaign settings are fetched once, on the first
     * record, not in the constructor.
     */
    private boolean init;

    /**
     * Task maps waiting for submit. In merging and grouping mode the last entry is the task of the
     * group that is still being filled.
     */
    private List<Map<String, Object>> taskObjs;

    private String taskComment;

    /**
     * Reserved-column entries, looked up again from each record's schema in
     * buildTaskObjectForCreate. They are null when the column is absent.
     */
    private Schema.Entry dueDateField;

    private Schema.Entry externalIdField;

    private Schema.Entry groupIdField;

    private Schema.Entry sourceField;

    private Schema.Entry ratingField;

    private Schema.Entry masterField;

    private Schema.Entry scoreField;

    private static final String FIELD_ERROR_MESSAGE = " is mandatory. If no value is provided, the Job will fail.";

    /**
     * Merging group ids found to have more than one golden record. Later records of those groups
     * are skipped.
     */
    private List<String> invalidRecords;

    /**
     * Group id of the previous record. It starts empty, so the first record with a group id opens
     * a new task.
     */
    private String groupId;

    private Map<String, Object> taskObj;

    /**
     * Stays zero or negative while it counts the create records of the first chunk. afterGroup
     * turns it positive for merging and grouping, and from then on it is the flush threshold in
     * tasks.
     */
    private int submitBatch;

    private int rejectCount;

    private int successCount;

    /**
     * Task ids queued for deletion, sent in slices of 200 by submit.
     */
    private List<String> taskIds;

    /**
     * Only sets up empty buffers and reads the campaign name. No connection is made until the
     * first record arrives.
     */
    public DSOutput(@Option("configuration") final DSOutputConfiguration configuration,
            final DSService service) {
        this.taskObjs = new ArrayList<>();
        this.groupId = "";
        this.taskObj = new HashMap<>();
        this.invalidRecords = new ArrayList<>();
        this.submitBatch = 0;
        this.configuration = configuration;
        this.service = service;
        this.campaignName = configuration.getDataset().getCampaignName();
        this.taskIds = new ArrayList<>();
    }

    private void setCampaignFilterConfig(DSOutputConfiguration configuration) {
        try {
            // The type comes from the server, not from the configuration, so its name must match a
            // CampaignType constant or valueOf throws. An I/O failure is rethrown as a
            // ComponentException.
            this.campaignType = CampaignType.valueOf(tdsClient.fetchCampaignDetail(this.campaignName).getType());
        } catch (IOException e) {
            throw new ComponentException("fetch campaign type failed! " + e.getMessage());
        }
        this.taskTags = configuration.getTaskTags();
        this.taskState = configuration.getTaskState();

        // Inserting needs a state and deleting needs an id column. The job fails here, on the
        // first record, if either is missing.
        if (DSOutputConfiguration.OutputAction.INSERT.equals(configuration.getOutputAction())
                && StringUtils.isEmpty(taskState)) {
            throw new ComponentException("Please set the task state in output configuration!");
        }

        if (DSOutputConfiguration.OutputAction.DELETE.equals(configuration.getOutputAction())
                && StringUtils.isEmpty(configuration.getTaskIdColumn())) {
            throw new ComponentException("Please set task Id column for delete operation!");
        }
        // A custom choice swaps in the free-text value. The same pattern follows for assignee and
        // priority.
        if (TdsUtils.isCustom(this.taskState)) {
            this.taskState = configuration.getCustomState();
        }
        this.taskAssignee = configuration.getTaskAssignee();
        if (TdsUtils.isCustom(this.taskAssignee)) {
            this.taskAssignee = configuration.getCustomAssignee();
        }
        this.taskPriority = configuration.getTaskPriority();
        if (TdsUtils.isCustom(this.taskPriority)) {
            this.taskPriority = configuration.getCustomPriority();
        }
        this.comments = configuration.getComments();
        // Left null for other campaign types. buildTaskObjectForCreate reads it only for
        // arbitration and grouping.
        if (TdsUtils.isArbitration(this.campaignType) || TdsUtils.isGrouping(this.campaignType)) {
            this.arbitrationChoice = configuration.getArbitrationChoice();
        }
    }

    /**
     * Must run before anything touches tdsClient. onNext calls it at most once, guarded by init.
     */
    public void lazyInit() {
        this.init = true;
        tdsClient = service.getTDSClient(configuration.getDataset().getDatastore());
        setCampaignFilterConfig(configuration);
    }

    @BeforeGroup
    public void beforeGroup() {

    }

    /**
     * Routes each record to the delete queue or to task building. The action is read from the
     * configuration on every call.
     */
    @ElementListener
    public void onNext(@Input final Record inputRecord) throws IOException {
        if (!init) {
            lazyInit();
        }

        if (isDelete()) {
            buildTaskObjectForDelete(inputRecord);
        } else {
            // Counts create records until the first afterGroup. For example, a first chunk of 50
            // records leaves -50, which becomes a threshold of 50. Once it is positive the test
            // fails and counting stops.
            if (submitBatch <= 0) {
                submitBatch--;
            }
            buildTaskObjectForCreate(inputRecord);
        }
    }

    /**
     * In delete mode the queued ids are flushed at every chunk end. In create mode nothing is sent
     * here, so tasks stay buffered until a group boundary in merging or grouping, or until
     * release.
     */
    @AfterGroup
    public void afterGroup() throws IOException {
        if (isDelete()) {
            if (!taskIds.isEmpty()) {
                submit();
            }
        } else {
            // Only the first chunk end flips the sign. Other campaign types keep a negative value
            // and never use it.
            if ((TdsUtils.isMerging(this.campaignType) || TdsUtils.isGrouping(this.campaignType)) && this.submitBatch < 0) {
                this.submitBatch = Math.abs(submitBatch);
            }
        }
    }

    /**
     * Sends whatever is still buffered when the processor is destroyed, then reports the reject
     * total.
     */
    @PreDestroy
    public void release() throws IOException {
        // submit the remaining data
        if (isDelete()) {
            if (!taskIds.isEmpty()) {
                submit();
            }
        } else {
            if (!taskObjs.isEmpty()) {
                submit();
            }
        }
        if (rejectCount > 0) {
            log.warn("Some records are invalid. Reject count : " + rejectCount);
        }
        if (tdsClient != null) {
            tdsClient = null;
        }
    }

    /**
     * Delete mode sends id queries in slices. Create mode posts the whole taskObjs buffer as one
     * JSON array and tallies the per-task results.
     */
    private void submit() throws IOException {
        if (isDelete()) {
            if (!taskIds.isEmpty()) {
                // Number of 200-id slices, rounded up. For example, 450 ids give (449 / 200) + 1 =
                // 3 calls, of 200, 200 and 50 ids.
                int numberOfSubList = ((taskIds.size() - 1) / 200) + 1;
                for (int i = 0; i < numberOfSubList; i++) {
                    Map<String, Object> parameters = new HashMap<>();
                    // Always takes the head of the list, because the previous slice was removed
                    // from taskIds.
                    List<String> subList = taskIds.subList(0, (200 > taskIds.size() ? taskIds.size() : 200));
                    parameters.put("query", "id in " + TDSUtils.buildInTQL(subList));
                    this.tdsClient.deleteTasks(this.campaignName, parameters);
                    // Clearing the subList view removes those ids from taskIds itself, so the next
                    // pass starts at the following 200.
                    subList.clear();
                }
                taskIds.clear();
            }
        } else {
            // A null reply means the campaign could not be written to, and the job fails with the
            // campaign name in the message.
            List<Map<String, Object>> taskArray = tdsClient.createOrUpdateTasks(campaignName, TdsConstants.MAPPER.writeValueAsString(this.taskObjs));
            if (taskArray == null) {
                throw new ComponentException(
                        "Can't create/update tasks with campaignName '" + campaignName + "'! Please make sure it is exist and available!");
            }
            Map<String, Object> rawJson = null;
            for (Object obj : taskArray) {
                rawJson = (Map<String, Object>) obj;
                // An entry without a result counts as rejected, and anything else counts as a
                // success. Neither case stops the job.
                if (rawJson.get("result") == null) {
                    rejectCount++;
                } else {
                    successCount++;
                }
            }
            // Emptied only after a successful call. When an exception is thrown, the buffer is
            // kept.
            taskObjs.clear();
        }
    }

    /**
     * Builds a merging task from consecutive records that share TDS_GID. At most one record per
     * group may be golden and becomes the task record, and every other record becomes a source
     * record. TDS_GID and TDS_MASTER columns are required.
     */
    private void createMergingTasks(Record inputRecord) throws IllegalArgumentException, IOException {
        if (this.groupIdField != null && inputRecord.getString(this.groupIdField.getName()) != null) {
            if (this.masterField == null) {
                throw new IllegalArgumentException(
                        "TDS_MASTER" + FIELD_ERROR_MESSAGE);
            }
            List<Map<String, Object>> sourceRecords = new ArrayList<>();
            // A group already rejected for several golden records is ignored from here on, even if
            // it shows up again later.
            if (!invalidRecords.contains(inputRecord.getString(this.groupIdField.getName()))) {
                // A record in the same group reopens the last buffered task and its source list. A
                // group split by another group's records therefore yields two tasks.
                if (groupId.equals(inputRecord.getString(this.groupIdField.getName()))) {
                    // Removed so it can be re-added after it is updated. When it ends up empty it
                    // is dropped for good.
                    taskObj = taskObjs.get(taskObjs.size() - 1);
                    taskObjs.remove(this.taskObj);
                    if (taskObj.get("sourceRecords") != null) {
                        sourceRecords = (List<Map<String, Object>>) taskObj.get("sourceRecords");
                    }
                } else {
                    // Flushing only at a group boundary keeps a group's task in one submission.
                    // For example, with a threshold of 50 and 50 tasks buffered, they are sent
                    // before the 51st group starts.
                    if (groupId != null && submitBatch > 0 && taskObjs.size() >= submitBatch) {
                        submit();
                    }
                    groupId = inputRecord.getString(this.groupIdField.getName());
                }

                Object master = inputRecord.get(Object.class, this.masterField.getName());
                // Golden Record in current group
                if (master != null && Boolean.parseBoolean(String.valueOf(master))) {
                    // A second golden record empties the task and lists the group as invalid, so
                    // the check at 338 does not put it back.
                    if (taskObj.get("record") != null) {
                        invalidRecords.add(groupId);
                        taskObj.clear();
                        log.warn("Merging task group " + groupId + " contains multiple golden records.");
                    } else {
                        // The golden record sets score, due date and external id directly. A
                        // non-null value overwrites anything a source record set before.
                        if (scoreField != null) {
                            Object mathScore = inputRecord.get(Object.class, this.scoreField.getName());
                            if (mathScore != null) {
                                taskObj.put("matchScore", mathScore);
                            }
                        }
                        if (dueDateField != null) {
                            Object dueDate = inputRecord.get(Object.class, this.dueDateField.getName());
                            if (dueDate != null) {
                                taskObj.put("dueDate", dueDate);
                            }
                        }
                        if (externalIdField != null) {
                            taskObj.put("externalID", inputRecord.getString(this.externalIdField.getName()));
                        }
                        // golden Record
                        taskObj.put("record", buildRecordObject(inputRecord));
                    }
                } else {
                    // not golden Record
                    Map<String, Object> sourceRecordObj = new HashMap<>();
                    // set source
                    if (this.sourceField != null) {
                        sourceRecordObj.put("source", inputRecord.getString(this.sourceField.getName()));
                    }
                    // set rating
                    if (this.ratingField != null) {
                        Object rating = inputRecord.get(Object.class, this.ratingField.getName());
                        if (rating != null) {
                            sourceRecordObj.put("rating", rating);
                        }
                    }
                    // set dueDate
                    if (this.dueDateField != null) {
                        Object dueDate = inputRecord.get(Object.class, this.dueDateField.getName());
                        // For source records, the first due date is kept. A different later value
                        // replaces it only while the group has no golden record.
                        if (taskObj.get("dueDate") == null) {
                            taskObj.put("dueDate", dueDate);
                        } else {
                            if (dueDate != null && !dueDate.equals(taskObj.get("dueDate"))) {
                                if (taskObj.get("record") == null) {
                                    log.warn("Source records in group " + groupId
                                            + " contain different dueDates. The last dueDate has been retained if no golden record exists.");
                                    taskObj.put("dueDate", dueDate);
                                }
                            }
                        }
                    }
                    // set externalId
                    if (this.externalIdField != null) {
                        String externalId = inputRecord.getString(this.externalIdField.getName());
                        // Same rule as the due date: a golden record's external id is never
                        // overwritten by a source record.
                        if (taskObj.get("externalID") == null) {
                            taskObj.put("externalID", externalId);
                        } else {
                            if (externalId != null && !externalId.equals(taskObj.get("externalID"))) {
                                if (taskObj.get("record") == null) {
                                    log.warn("Source records in group " + groupId
                                            + " contain different externalIds. The last externalId has been retained if no golden record exists.");
                                    taskObj.put("externalID", externalId);
                                }
                            }
                        }
                    }
                    sourceRecordObj.put("record", buildRecordObject(inputRecord));
                    sourceRecords.add(sourceRecordObj);
                    taskObj.put("sourceRecords", sourceRecords);
                }
                // An emptied task is left out of the buffer, which drops that group.
                if (!taskObj.isEmpty()) {
                    taskObjs.add(taskObj);
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "TDS_GID" + FIELD_ERROR_MESSAGE);
        }
    }

    /**
     * Builds a grouping task. Unlike merging there is no golden record: every record becomes a
     * source record. On conflicts, the last record's score, due date or external id wins, with a
     * warning.
     */
    private void createGroupingTasks(Record inputRecord) throws IllegalArgumentException, IOException {
        if (this.groupIdField != null && inputRecord.getString(this.groupIdField.getName()) != null) {
            List<Map<String, Object>> sourceRecords = new ArrayList<>();
            // Same consecutive-group rule as merging. The reopened task always has a sourceRecords
            // list, because the first record of the group created it.
            if (groupId.equals(inputRecord.getString(this.groupIdField.getName()))) {
                taskObj = taskObjs.get(taskObjs.size() - 1);
                taskObjs.remove(taskObj);
                sourceRecords = (List<Map<String, Object>>) taskObj.get("sourceRecords");
                if (scoreField != null) {
                    Object score = inputRecord.get(Object.class, this.scoreField.getName());
                    if (taskObj.get("matchScore") == null) {
                        taskObj.put("matchScore", score);
                    } else {
                        if (score != null && !score.equals(taskObj.get("matchScore"))) {
                            log.warn("Records in group " + groupId
                                    + " contain different scores. The last record's score has been retained.");
                            taskObj.put("matchScore", score);
                        }
                    }
                }
                if (dueDateField != null) {
                    Object dueDate = inputRecord.get(Object.class, this.dueDateField.getName());
                    if (taskObj.get("dueDate") == null) {
                        taskObj.put("dueDate", dueDate);
                    } else {
                        if (dueDate != null && !dueDate.equals(taskObj.get("dueDate"))) {
                            log.warn("Records in group " + groupId
                                    + " contain different dueDates. The last record's dueDate has been retained.");
                            taskObj.put("dueDate", dueDate);
                        }
                    }
                }
                if (externalIdField != null) {
                    String externalId = inputRecord.getString(this.externalIdField.getName());
                    if (taskObj.get("externalID") == null) {
                        taskObj.put("externalID", externalId);
                    } else {
                        if (externalId != null && !externalId.equals(taskObj.get("externalID"))) {
                            log.warn("Records in group " + groupId
                                    + " contain different externalIds. The last record's externalId has been retained.");
                            taskObj.put("externalID", externalId);
                        }
                    }
                }
            } else {
                // Flushes the buffer only when a new group starts, so no group is split across
                // submissions.
                if (submitBatch > 0 && taskObjs.size() >= submitBatch) {
                    submit();
                }
                groupId = inputRecord.getString(this.groupIdField.getName());
                if (scoreField != null) {
                    Object mathScore = inputRecord.get(Object.class, this.scoreField.getName());
                    if (mathScore != null) {
                        taskObj.put("matchScore", mathScore);
                    }
                }
                if (dueDateField != null) {
                    Object dueDate = inputRecord.get(Object.class, this.dueDateField.getName());
                    if (dueDate != null) {
                        taskObj.put("dueDate", dueDate);
                    }
                }
                if (externalIdField != null) {
                    taskObj.put("externalID", inputRecord.getString(this.externalIdField.getName()));
                }
            }
            // Runs for every record, new group or not, so each one adds exactly one source entry.
            Map<String, Object> sourceRecordObj = new HashMap<>();
            // set source
            if (this.sourceField != null) {
                sourceRecordObj.put("source", inputRecord.getString(this.sourceField.getName()));
            }
            sourceRecordObj.put("record", buildRecordObject(inputRecord));
            sourceRecords.add(sourceRecordObj);
            taskObj.put("sourceRecords", sourceRecords);
            taskObjs.add(taskObj);
        } else {
            throw new IllegalArgumentException(
                    "TDS_GID" + FIELD_ERROR_MESSAGE);
        }
    }

    /**
     * Copies every non-reserved column under its original field name. Date columns become whole
     * days since the epoch. For example, 172800000 ms gives 172800000 / 86400000 = 2.
     */
    private Map<String, Object> buildRecordObject(Record inputRecord) {
        Map<String, Object> recordObj = new HashMap<>();
        for (Schema.Entry f : inputRecord.getSchema().getEntries()) {
            if (f.equals(groupIdField) || f.equals(masterField) || f.equals(sourceField) || f.equals(scoreField)
                    || f.equals(ratingField) || f.equals(dueDateField) || f.equals(externalIdField)) {
                continue;
            }
            Object value = inputRecord.get(Object.class, f.getName());
            String fDBName = f.getOriginalFieldName();
            // A Date and a Long holding milliseconds are both converted the same way. Other values
            // on a date column are copied unchanged.
            if (TdsUtils.isDateType(f) && value != null && value instanceof Date) {
                recordObj.put(fDBName, ((Date) value).getTime() / 86400000L);
            } else if (TdsUtils.isDateType(f) && value != null && value instanceof Long) {
                recordObj.put(fDBName, (Long) value / 86400000L);
            } else {
                recordObj.put(fDBName, value);
            }
        }
        return recordObj;
    }

    /**
     * Queues the id for a later delete. No check is made here for null or duplicate ids.
     */
    private void buildTaskObjectForDelete(Record inputRecord) {
        String taskIdColumn = this.configuration.getTaskIdColumn();
        taskIds.add(inputRecord.getString(taskIdColumn));
    }

    /**
     * Starts a fresh task map for every record with the shared attributes: type, state, assignee,
     * priority, tags, comments and arbitration. In merging and grouping this map is thrown away
     * when the record joins an existing group.
     */
    private void buildTaskObjectForCreate(Record inputRecord) throws IOException {
        List<Schema.Entry> fields = inputRecord.getSchema().getEntries();
        this.taskObj = new HashMap<>();
        this.taskObj.put("type", campaignType);
        // Add the state field
        String taskStateName = TdsUtils.getCampaignStateNameByLabel(tdsClient, campaignName, taskState);
        this.taskObj.put("currentState", taskStateName);

        // Add the assignee field
        if (!"No Assignee".equals(taskAssignee)) {
            this.taskObj.put("assignee", taskAssignee);
        }

        if (!"NO_PRIORITY".equals(taskPriority)) {
            this.taskObj.put("priority", taskPriority);
        }

        // Add the tags field
        if (StringUtils.isNotBlank(taskTags)) {
            List<String> tags = new ArrayList<>();
            // Tags are comma-separated and trimmed. For example, "a, b" becomes ["a","b"].
            for (String tag : taskTags.split(",")) {
                tags.add(tag.trim());
            }
            taskObj.put("tags", tags);
        }

        Map<String, Object> initialComments = new HashMap<>();
        if (StringUtils.isNotBlank(taskComment)) {
            initialComments.put("general", taskComment);
        }
        // A field comment is kept only when both its name and its text are non-blank. With none
        // left, no fields entry is added.
        if (comments != null && !comments.isEmpty()) {
            Map<String, Object> fieldComment = new HashMap<>();
            for (DSTaskComments comment : comments) {
                if (StringUtils.isNotBlank(comment.getFieldName()) && StringUtils.isNotBlank(comment.getFieldComment())) {
                    fieldComment.put(comment.getFieldName(), comment.getFieldComment());
                }
            }
            if (!fieldComment.isEmpty()) {
                initialComments.put("fields", fieldComment);
            }
        }
        if (!initialComments.isEmpty()) {
            this.taskObj.put("initialComments", initialComments);
        }

        if ((TdsUtils.isArbitration(campaignType) || TdsUtils.isGrouping(campaignType))
                && !"NO_CHOICE".equals(this.arbitrationChoice)) {
            this.taskObj.put("arbitration", this.arbitrationChoice);
        }

        // get reserved fields
        this.dueDateField = getField("TDS_DUE_DATE", fields);
        this.externalIdField = getField("TDS_EXTERNAL_ID", fields);

        // Add the record field,and get the reserved fields
        if (TdsUtils.isMerging(campaignType)) {
            this.groupIdField = getField("TDS_GID", fields);
            this.sourceField = getField("TDS_SOURCE", fields);
            this.ratingField = getField("TDS_RATING", fields);
            this.masterField = getField("TDS_MASTER", fields);
            this.scoreField = getField("TDS_SCORE", fields);
            createMergingTasks(inputRecord);
        } else if (TdsUtils.isGrouping(campaignType)) {
            this.groupIdField = getField("TDS_GID", fields);
            this.sourceField = getField("TDS_SOURCE", fields);
            this.scoreField = getField("TDS_SCORE", fields);
            createGroupingTasks(inputRecord);
        } else {
            // Every other campaign type gets one task per record. The due date and external id
            // columns move to the top of the task, and date columns are read as long milliseconds
            // and turned into epoch days.
            Map<String, Object> recordObj = new HashMap<>();
            for (Schema.Entry f : inputRecord.getSchema().getEntries()) {
                Object value = inputRecord.get(Object.class, f.getName());
                if (f.equals(dueDateField)) {
                    this.taskObj.put("dueDate", value);
                    continue;
                }
                if (f.equals(externalIdField)) {
                    this.taskObj.put("externalID", value);
                    continue;
                }
                String fDBName = f.getOriginalFieldName();
                if (TdsUtils.isDateType(f) && value != null) {
                    recordObj.put(fDBName, inputRecord.getLong(f.getName()) / 86400000L);
                } else {
                    recordObj.put(fDBName, value);
                }
            }
            this.taskObj.put("record", recordObj);
            this.taskObjs.add(this.taskObj);
        }
    }

    /**
     * Exact, case-sensitive match on the schema name. Returns null for a blank name, an empty list
     * or no match.
     */
    private Schema.Entry getField(String fieldName, List<Schema.Entry> fields) {
        if (StringUtils.isNotBlank(fieldName) && fields != null && !fields.isEmpty()) {
            for (Schema.Entry field : fields) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Compares the enum by reference, so a null action counts as create.
     */
    private boolean isDelete() {
        return DSOutputConfiguration.OutputAction.DELETE == this.configuration.getOutputAction();
    }

}
