/*
 * Backs the component's UI actions: a health check, dropdown values and suggestions, campaign
 * listings and schema discovery, each registered under one of the string ids declared at the top.
 * Every call that reaches the server builds a fresh client through DSService.getTDSClient, from
 * the datastore or from the dataset's datastore, then reads the campaign detail or the campaign
 * list. Suggestion lists follow a fixed order: leading fixed entries, some only for the source
 * side, then values from the campaign or from TaskPriority, then "Custom" where present. I/O
 * errors become a ComponentException with a localized message, except in the campaign listings,
 * which raise IllegalArgumentException.
 */
package org.talend.components.datastewardship.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.json.Json;
import javax.json.JsonObject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.talend.components.datastewardship.common.TaskPriority;
import org.talend.components.datastewardship.common.TdsUtils;
import org.talend.components.datastewardship.dataset.DSDataset;
import org.talend.components.datastewardship.datastore.DSDataStore;
import org.talend.datastewardship.client.CampaignDetail;
import org.talend.datastewardship.client.CampaignDetail.ArbitrationChoice;
import org.talend.datastewardship.client.CampaignDetail.RecordField;
import org.talend.datastewardship.client.TDSClient;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Action;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.DynamicValues;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.SuggestionValues.Item;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.completion.Values;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus.Status;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;

@Service
@Slf4j
public class UIActionService {

    /**
     * Action ids. Most are passed to the annotations on the methods below, which registers those
     * methods under these names.
     */
    public static final String ACTION_BASIC_HEALTH_CHECK = "ACTION_BASIC_HEALTH_CHECK";

    public static final String TASK_STATES_LIST_INPUT = "TASK_STATES_LIST_INPUT";

    public static final String TASK_STATES_LIST_OUTPUT = "TASK_STATES_LIST_OUTPUT";

    public static final String PRIORITY_LIST_INPUT = "PRIORITY_LIST_INPUT";

    public static final String PRIORITY_LIST_OUTPUT = "PRIORITY_LIST_OUTPUT";

    public static final String ARBITRATION_CHOICE_LIST_INPUT = "ARBITRATION_CHOICE_LIST_INPUT";

    public static final String ARBITRATION_CHOICE_LIST_OUTPUT = "ARBITRATION_CHOICE_LIST_OUTPUT";

    public static final String TASK_ASSIGNEE_LIST_INPUT = "TASK_ASSIGNEE_LIST_INPUT";

    public static final String TASK_ASSIGNEE_LIST_OUTPUT = "TASK_ASSIGNEE_LIST_OUTPUT";

    public static final String RETRIEVE_CAMPAIGN_INFO = "RETRIEVE_CAMPAIGN_INFO";

    public static final String LIST_CAMPAIGNS = "LIST_CAMPAIGNS";

    /**
     * Used to list campaigns with full details
     */
    public static final String LIST_CAMPAIGNS_FULL = "LIST_CAMPAIGNS_FULL";

    public static final String INCOMING_PATHS_DYNAMIC = "INCOMING_PATHS_DYNAMIC";

    /**
     * Schema guess
     */
    private static final String ACTION_DISCOVER_SCHEMA = "ACTION_DISCOVER_SCHEMA";

    public static final String CAMPAIGN_FIELDS_LIST = "CAMPAIGN_FIELDS_LIST";

    @Service
    private DSService service;

    @Service
    private I18nMessage i18n;

    @Service
    private RecordBuilderFactory recordBuilderFactory;


    /**
     * Validate user connection.
     * 
     * @param datastore connection model to check
     */
    @HealthCheck(ACTION_BASIC_HEALTH_CHECK)
    public HealthCheckStatus checkConnection(@Option final DSDataStore datastore) {
        // Listing campaigns serves as the connection probe; its result is discarded.
        try {
            TDSClient tdsClient = this.service.getTDSClient(datastore);
            tdsClient.getCampaigns(true);
        } catch (IOException e) {
            // Only IOException is wrapped here. A ComponentException from getTDSClient for a bad
            // URL or token passes through unchanged.
            throw new ComponentException(this.i18n.failedConnection(e.getMessage()), e);
        }
        return new HealthCheckStatus(Status.OK, this.i18n.successConnection());
    }

    /**
     * The INPUT variant passes true for the source side and the OUTPUT variant passes false. The
     * same pairing repeats for arbitration choices, task states and assignees.
     */
    @DynamicValues(value = PRIORITY_LIST_INPUT)
    public Values getPriorityListInput() {
        return getPriorityList(true);
    }

    @DynamicValues(value = PRIORITY_LIST_OUTPUT)
    public Values getPriorityListOutput() {
        return getPriorityList(false);
    }

    /**
     * Returns priority list
     * 
     * @param isSource - Used by Source Component
     * @return {@link Values}
     */
    private Values getPriorityList(boolean isSource) {
        List<Values.Item> items = new ArrayList<>();
        // The source side starts with ANY_PRIORITY and the sink side with NO_PRIORITY. Either way
        // the TaskPriority values follow in declaration order and "Custom" comes last.
        if (isSource) {
            items.add(new Values.Item("ANY_PRIORITY", "Any Priority"));
        } else {
            items.add(new Values.Item("NO_PRIORITY", "No Priority"));
        }
        for (TaskPriority priority : TaskPriority.values()) {
            items.add(new Values.Item(priority.getValue(), priority.getLabel()));
        }
        items.add(new Values.Item("Custom", "Custom"));
        return new Values(items);
    }

    @Suggestions(value = ARBITRATION_CHOICE_LIST_INPUT)
    public SuggestionValues getArbitrationChoiceListInput(@Option final DSDataset dataset) {
        return getArbitrationChoiceList(dataset, true);
    }

    @Suggestions(value = ARBITRATION_CHOICE_LIST_OUTPUT)
    public SuggestionValues getArbitrationChoiceListOutput(@Option final DSDataset dataset) {
        return getArbitrationChoiceList(dataset, false);
    }

    /**
     * Returns arbitration choice list
     * 
     * @param dataset instance of {@link DSDataset}
     * @param isSource - Used by Source Component
     * @return {@link SuggestionValues}
     */
    private SuggestionValues getArbitrationChoiceList(final DSDataset dataset, final boolean isSource) {
        CampaignDetail campaignDetail = null;
        try {
            TDSClient tdsClient = this.service.getTDSClient(dataset.getDatastore());
            campaignDetail = tdsClient.fetchCampaignDetail(dataset.getCampaignName());
        } catch (IOException e) {
            // Only the IOException's message is kept here, not the exception itself as cause.
            throw new ComponentException(i18n.errorFetchCampaignInfo(e.getMessage()));
        }
        List<Item> items = new ArrayList<>();
        // Only the source side gets ANY_CHOICE. Both sides get NO_CHOICE before the campaign's own
        // choices, and this list has no "Custom" entry.
        if (isSource) {
            items.add(new Item("ANY_CHOICE", "Any Choice"));
        }
        items.add(new Item("NO_CHOICE", "No Choice"));
        for (ArbitrationChoice arbitration : campaignDetail.getChoices()) {
            items.add(new Item(arbitration.getName(), arbitration.getLabel()));
        }
        // The true flag marks the suggestion list as cacheable.
        return new SuggestionValues(true, items);
    }

    @Suggestions(value = TASK_STATES_LIST_INPUT)
    public SuggestionValues getTaskStatesListInput(@Option final DSDataset dataset) {
        return getTaskStatesList(dataset, true);
    }

    @Suggestions(value = TASK_STATES_LIST_OUTPUT)
    public SuggestionValues getTaskStatesListOutput(@Option final DSDataset dataset) {
        return getTaskStatesList(dataset, false);
    }

    /**
     * Returns task states list
     * 
     * @param dataset instance of {@link DSDataset}
     * @param isSource - Used by Source Component
     * @return {@link SuggestionValues}
     */
    private SuggestionValues getTaskStatesList(DSDataset dataset, boolean isSource) {
        List<Item> items = new ArrayList<>();
        try {
            TDSClient tdsClient = this.service.getTDSClient(dataset.getDatastore());
            CampaignDetail campaignDetail = tdsClient.fetchCampaignDetail(dataset.getCampaignName());
            List<String> states = campaignDetail.getStates();
            // A source gets "Any State" first. Each campaign state follows with its name as both
            // value and label, and "Custom" closes the list, so a sink sees only real states plus
            // "Custom".
            if (isSource) {
                items.add(new Item("Any State", "Any State"));
            }
            for (String state : states) {
                items.add(new Item(state, state));
            }
            items.add(new Item("Custom", "Custom"));

        } catch (IOException e) {
            throw new ComponentException(this.i18n.errorFetchCampaignInfo(e.getMessage()));
        }

        return new SuggestionValues(true, items);
    }

    @Suggestions(value = TASK_ASSIGNEE_LIST_INPUT)
    public SuggestionValues getTaskAssigneeListInput(@Option final DSDataset dataset, @Option String taskState) {
        return getTaskAssigneeList(dataset, taskState, true);
    }

    @Suggestions(value = TASK_ASSIGNEE_LIST_OUTPUT)
    public SuggestionValues getTaskAssigneeListOutput(@Option final DSDataset dataset, @Option String taskState) {
        return getTaskAssigneeList(dataset, taskState, false);
    }

    /**
     * returns the list of fields in the campaign
     * 
     * @param dataset instance of {@link DSDataset}
     * @return {@link SuggestionValues}
     */
    @Suggestions(value = CAMPAIGN_FIELDS_LIST)
    public SuggestionValues getCampaignFields(@Option final DSDataset dataset) {
        try {
            List<Item> items = new ArrayList<>();
            TDSClient tdsClient = service.getTDSClient(dataset.getDatastore());

            CampaignDetail campaignDetail = tdsClient.fetchCampaignDetail(dataset.getCampaignName());
            List<RecordField> fields = campaignDetail.getFields();

            for (RecordField recordField : fields) {
                String fieldName = recordField.getName();
                // Fields whose names start with "TDS_" are left out of the suggestions.
                if (fieldName.startsWith("TDS_")) {
                    continue;
                }
                items.add(new Item(fieldName, fieldName));
            }
            return new SuggestionValues(true, items);
        } catch (IOException e) {
            // The error is both logged and thrown with the same localized message.
            log.error(i18n.errorFetchCampaignInfo(e.getMessage()));
            throw new ComponentException(i18n.errorFetchCampaignInfo(e.getMessage()));
        }
    }

    /**
     * Returns task assignee list
     * 
     * @param dataset instance of {@link DSDataset}
     * @param taskState
     * @param isSource - Used by Source Component
     * @return {@link SuggestionValues}
     */
    private SuggestionValues getTaskAssigneeList(final DSDataset dataset, String taskState, @Option boolean isSource) {
        // Names are collected first so that the fixed entries and the fetched assignees share one
        // loop, which turns each name into an item with equal value and label.
        List<String> participants = new ArrayList<>();
        if (isSource) {
            participants.add("Any Assignee");
        }
        participants.add("No Assignee");

        List<Item> items = new ArrayList<>();
        // An empty or null state is rejected before any server call.
        if (StringUtils.isEmpty(taskState)) {
            throw new ComponentException(i18n.errorMissingState());
        }

        // Participants are fetched only for a real state: never for "Custom", and on the source
        // side not for "Any State". For example, a source with "Any State" gets just "Any
        // Assignee", "No Assignee" and "Custom", while a sink with "Any State" still queries the
        // server with it.
        if (!TdsUtils.isCustom(taskState) && (!isSource || (isSource && !"Any State".equals(taskState)))) {
            try {
                participants.addAll(service.fetchParticipants(dataset.getDatastore(), dataset.getCampaignName(), taskState));
            } catch (Exception e) {
                log.warn(i18n.errorFetchParticipants(e.getMessage()));
                // Any failure, including the unknown-campaign IOException from fetchParticipants,
                // is logged with its message and rethrown as a ComponentException that keeps the
                // cause.
                throw new ComponentException(e);
            }
        }

        participants.add("Custom");

        for (String participant : participants) {
            items.add(new Item(participant, participant));
        }
        return new SuggestionValues(true, items);
    }


    /**
     * Service used by LIST_CAMPAIGNS_FULL and LIST_CAMPAIGNS. Returns a JsonObject with full campaigns details, or a
     * {@link SuggestionValues} with the list of campaigns (name, label)
     * 
     * @param datastore {@link DSDataStore} to fetch the list of campaigns
     * @param f Function allowing to return a different type of object depending on the endpoint
     * @return T return type
     */
    protected <T> T listCampaignsService(final DSDataStore datastore, Function<List<Map<String, Object>>, T> f) {
        TDSClient tdsClient = null;
        try {
            tdsClient = service.getTDSClient(datastore);
            // Campaigns are requested with the same flag as the health check. The raw maps go to f
            // unchanged, so the caller decides the shape of the result.
            List<Map<String, Object>> campaignsList = tdsClient.getCampaigns(true);
            return f.apply(campaignsList);
        } catch (IOException e) {
            // The message joins the localized text, a line separator and the exception's toString.
            // Unlike the other actions, this path raises IllegalArgumentException.
            StringBuilder sb = new StringBuilder(i18n.errorListCampaigns());
            sb.append(System.lineSeparator());
            sb.append(e);
            throw new IllegalArgumentException(sb.toString(), e);
        }
    }


    /**
     * Returns list of campaigns (name, label)
     * 
     * @param datastore
     * @return
     */
    @Suggestions(LIST_CAMPAIGNS)
    public SuggestionValues listCampaigns(@Option final DSDataStore datastore) {
        return listCampaignsService(datastore, m -> {
            List<Item> items = new ArrayList<Item>();
            for (Map<String, Object> map : m) {
                // Each map must hold String values under "name" and "label"; any other type makes
                // the cast throw ClassCastException.
                items.add(new SuggestionValues.Item((String) map.get("name"), (String) map.get("label")));
            }

            return new SuggestionValues(true, items);
        });
    }

    /**
     * Returns full campaign details
     * 
     * @param datastore
     * @return
     */
    @Action(LIST_CAMPAIGNS_FULL)
    public JsonObject listCampaignsFull(final @Option DSDataStore datastore) {
        // The campaign maps become a JSON array under the single key "items", as in
        // {"items":[{...},{...}]}.
        return listCampaignsService(datastore, m -> Json.createObjectBuilder().add("items", Json.createArrayBuilder(m)).build());

    }


    /**
     * Returns the incoming paths, always an empty list.
     * 
     * @return
     */
    @DynamicValues(INCOMING_PATHS_DYNAMIC)
    public Values actions() {
        return new Values(Collections.emptyList());
    }

    /**
     * Automatically guess Schema from campaign name
     * 
     * @return
     */
    @DiscoverSchema(ACTION_DISCOVER_SCHEMA)
    public Schema guessSchema(@Option final DSDataset dataset) {
        try {
            TDSClient tdsClient = service.getTDSClient(dataset.getDatastore());
            // Schema discovery always uses strict types and only the golden metadata fields, that
            // is, laxSchema false and goldenOnly true.
            return service.guessSchema(tdsClient, dataset.getCampaignName(), false, true);
        } catch (IOException e) {
            // The full stack trace is logged, while the thrown exception carries only the message.
            log.error("[guessSchema]", e);
            throw new ComponentException(this.i18n.errorGuessSchema(e.getMessage()));
        }
    }


}
