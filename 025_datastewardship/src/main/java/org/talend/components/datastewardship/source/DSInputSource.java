/*
 * Reads the tasks of one data stewardship campaign page by page and turns each task into a record.
 * The constructor resolves the client, campaign name, state filter and campaign type, and builds
 * an unmodifiable parameter map that every query shares. init must run before next, and it loads
 * page 0. next hands out the buffered tasks one at a time and, once the buffer is used up, fetches
 * the next page only if the previous page was full. release can mark the matched tasks consumed,
 * and it drops the client.
 */
package org.talend.components.datastewardship.source;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.datastewardship.common.CampaignType;
import org.talend.components.datastewardship.common.TdsConstants;
import org.talend.components.datastewardship.common.TdsUtils;
import org.talend.components.datastewardship.dataset.DSDataset;
import org.talend.components.datastewardship.service.DSService;
import org.talend.datastewardship.client.TDSClient;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Documentation("Datastewardship input.")
public class DSInputSource implements Serializable {
    private final DSService service;

    private final RecordBuilderFactory builderFactory;

    private final DSInputMapperConfiguration inputConfig;

    /**
     * Set to null by release, so no query can be made after teardown.
     */
    private TDSClient tdsClient;

    protected boolean started;

    protected boolean hasMoreRecords;

    protected String campaignName;

    protected CampaignType campaignType;

    protected String taskState;

    /**
     * Raw count of the last page, taken before processResponse. It is compared with size to decide
     * whether another page may exist.
     */
    protected int resultSize;

    protected boolean laxSchema;

    private final Map<String, Object> sharedParameters;

    private List<Map<String, Object>> taskList;

    private int taskIndex = 0;

    private int size = 50;

    private int page = 0;

    private boolean goldenOnly = true;

    private boolean consumeTasks = false;

    /**
     * Set on the first query so that the schema is guessed only once per source.
     */
    private boolean preBuildSchema;

    public DSInputSource(@Option final DSInputMapperConfiguration inputConfig, final DSService service,
            final RecordBuilderFactory builderFactory) {
        this.inputConfig = inputConfig;
        this.service = service;
        this.builderFactory = builderFactory;
        // The client and campaign name must be set before setupCampaignFilter, which fetches the
        // campaign type through them.
        tdsClient = service.getTDSClient(getDataset().getDatastore());
        campaignName = getDataset().getCampaignName();
        setupCampaignFilter();
        laxSchema = inputConfig.isLaxSchema();
        goldenOnly = inputConfig.isGoldenOnly();
        size = inputConfig.getBatchSize();
        consumeTasks = inputConfig.isConsumeTasks();
        // Built last because it needs the client, the campaign name and the batch size assigned
        // just above; otherwise the map would carry the field default of 50.
        sharedParameters = createSharedParameters();
    }

    private void setupCampaignFilter() {
        if (inputConfig.getTaskState() != null) {
            taskState = inputConfig.getTaskState();
        } else {
            taskState = "Any State";
        }
        try {
            // Only IOException is wrapped here. A type string that matches no CampaignType
            // constant makes valueOf throw IllegalArgumentException instead.
            campaignType = CampaignType.valueOf(tdsClient.fetchCampaignDetail(campaignName).getType()); // campaign type
        } catch (IOException e) {
            throw new ComponentException("fetch campaign type failed! " + e.getMessage());
        }
    }

    @PostConstruct
    public void init() throws IOException {
        // Marks the reader started and buffers page 0, which next relies on; next throws if init
        // never ran.
        started = true;
        queryTasks();
    }

    @Producer
    public Record next() {
        if (!started) {
            throw new ComponentException("Reader wasn't started");
        }
        try {
            if (taskIndex < taskList.size()) {
                Map<String, Object> task = taskList.get(taskIndex);
                taskIndex++;
                return service.convertToRecord(task, laxSchema);
            } else {
                hasMoreRecords = false;
                // A short page means the campaign has no more tasks. With size 50, a page of 37
                // ends reading, while a page of 50 leads to a request for page 1.
                if (resultSize != size) {
                    return null;
                } else {
                    page++;
                    queryTasks();
                    // hasMoreRecords was cleared above and is set again only if the new page still
                    // holds tasks after processing, so an empty page ends the flow.
                    if (!hasMoreRecords) { // Exit the flow of no data
                        return null;
                    } else {
                        // The recursive call reads from the refilled buffer, whose index
                        // queryTasks has reset to 0.
                        return next();
                    }
                }
            }
        } catch (IOException e) {
            throw new ComponentException(e);
        }
    }

    @PreDestroy
    public void release() {
        // release the connection if reader supports it
        try {
            // The consume request reuses the "query" entry of the shared parameters as its filter,
            // so it covers the same tasks the reader selected, across all pages rather than only
            // the ones that were read.
            if (consumeTasks) {
                Map<String, Object> body = new HashMap<>();
                Map<String, Object> parameter = new HashMap<>();
                parameter.put("consumed", true);
                body.put("parameters", parameter);
                body.put("action", "consumeTask");
                body.put("filter", sharedParameters.get("query"));
                tdsClient.consumeTasks(campaignName, TdsConstants.MAPPER.writeValueAsString(body));
            }
        } catch (IOException e) {
            throw new ComponentException("Consume tasks error : " + e.getMessage());
        } finally {
            // The client is dropped even when the consume call fails.
            if (tdsClient != null) {
                tdsClient = null;
            }
        }
    }

    private Map<String, Object> createSharedParameters() {
        Map<String, Object> parameters = TdsUtils.buildQueryParameter(tdsClient, campaignName, inputConfig);
        parameters.put("size", size);
        // Unmodifiable so the per-page values cannot leak into it; queryTasks copies the map
        // before adding the page number.
        return Collections.unmodifiableMap(parameters);
    }

    private DSDataset getDataset() {
        return inputConfig.getDataset();
    }

    protected void queryTasks() throws IOException {
        Map<String, Object> parameters = new HashMap<>(sharedParameters);
        parameters.put("page", page);
        // "Any State" and custom states skip the label lookup and call getTasks without a state
        // name; other labels are resolved to a campaign state name first.
        if ("Any State".equals(taskState) || TdsUtils.isCustom(taskState)) {
            taskList = tdsClient.getTasks(campaignName, parameters);
        } else {
            String taskStateName = TdsUtils.getCampaignStateNameByLabel(tdsClient, campaignName, taskState);
            taskList = tdsClient.getTasks(campaignName, taskStateName, parameters);
        }
        resultSize = taskList.size();
        // The guessed schema is stored in the service, and processResponse below and record
        // conversion read it back from there.
        if (!preBuildSchema) {
            preBuildSchema = true;
            Schema schema = service.guessSchema(tdsClient, campaignName, laxSchema, goldenOnly);
            service.setRecordSchema(schema);
        }
        // resultSize is taken before this step, so the full-page test uses the raw count returned
        // by the server, not the count left after processing.
        taskList = TdsUtils.processResponse(taskList, campaignType, service.getSchema(), goldenOnly, laxSchema);
        if (!taskList.isEmpty()) {
            hasMoreRecords = true;
            taskIndex = 0; // after retrieve more data ,you need to reset index
        }
    }

}
