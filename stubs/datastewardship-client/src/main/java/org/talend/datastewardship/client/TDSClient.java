// Stand-in for the maker's data stewardship client library: the calls on campaigns and their tasks.
package org.talend.datastewardship.client;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface TDSClient {

    /** The definition of a campaign (type, states, fields, arbitration choices); IOException when there is none. */
    CampaignDetail fetchCampaignDetail(String campaignName) throws IOException;

    /** The campaigns: their full definitions with details, else only name, label and type. */
    List<Map<String, Object>> getCampaigns(boolean details) throws IOException;

    /** The participants of a state of a campaign; null when the campaign does not exist. */
    List<String> getParticipants(String campaignName, String stateName) throws IOException;

    /** A page of the tasks of a campaign; parameters: query (task query), page, size. */
    List<Map<String, Object>> getTasks(String campaignName, Map<String, Object> parameters) throws IOException;

    /** A page of the tasks of a campaign in a state. */
    List<Map<String, Object>> getTasks(String campaignName, String stateName, Map<String, Object> parameters) throws IOException;

    /** Runs a task action, a JSON object {"action":"consumeTask","parameters":{"consumed":true},"filter":query}. */
    void consumeTasks(String campaignName, String action) throws IOException;

    /** Deletes the tasks the parameter "query" selects. */
    void deleteTasks(String campaignName, Map<String, Object> parameters) throws IOException;

    /** Creates (or, with an id, updates) the tasks of a JSON array; one result per task, null when the campaign does not exist. */
    List<Map<String, Object>> createOrUpdateTasks(String campaignName, String tasks) throws IOException;
}
