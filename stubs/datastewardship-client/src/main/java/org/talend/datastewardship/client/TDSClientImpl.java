// Stand-in for the maker's data stewardship client library: the REST client of the campaign API (under
// <url>/api/v1/campaigns), made with java.net.http and Jackson; the personal access token goes as a bearer token.
package org.talend.datastewardship.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class TDSClientImpl implements TDSClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final TypeReference<List<Map<String, Object>>> MAPS = new TypeReference<>() {
    };

    private final String url;

    private final String token;

    private HttpClient http;

    public TDSClientImpl(final String url, final String token) {
        this.url = url.replaceAll("/+$", "") + "/api/v1/campaigns";
        this.token = token;
    }

    /** Readies the client to send the token with each call; returns it. */
    public TDSClient initAuthentication() {
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
        return this;
    }

    @Override
    public CampaignDetail fetchCampaignDetail(final String campaignName) throws IOException {
        return MAPPER.readValue(call("GET", "/" + encode(campaignName), null, null, false), CampaignDetail.class);
    }

    @Override
    public List<Map<String, Object>> getCampaigns(final boolean details) throws IOException {
        return MAPPER.readValue(call("GET", "", Map.of("details", details), null, false), MAPS);
    }

    @Override
    public List<String> getParticipants(final String campaignName, final String stateName) throws IOException {
        final String answer = call("GET", "/" + encode(campaignName) + "/participants", Map.of("state", stateName), null, true);
        return answer == null ? null : MAPPER.readValue(answer, new TypeReference<List<String>>() {
        });
    }

    @Override
    public List<Map<String, Object>> getTasks(final String campaignName, final Map<String, Object> parameters) throws IOException {
        return MAPPER.readValue(call("GET", "/" + encode(campaignName) + "/tasks", parameters, null, false), MAPS);
    }

    @Override
    public List<Map<String, Object>> getTasks(final String campaignName, final String stateName, final Map<String, Object> parameters)
            throws IOException {
        final Map<String, Object> withState = new LinkedHashMap<>(parameters);
        withState.put("state", stateName);
        return getTasks(campaignName, withState);
    }

    @Override
    public void consumeTasks(final String campaignName, final String action) throws IOException {
        call("POST", "/" + encode(campaignName) + "/tasks/actions", null, action, false);
    }

    @Override
    public void deleteTasks(final String campaignName, final Map<String, Object> parameters) throws IOException {
        call("DELETE", "/" + encode(campaignName) + "/tasks", parameters, null, false);
    }

    @Override
    public List<Map<String, Object>> createOrUpdateTasks(final String campaignName, final String tasks) throws IOException {
        final String answer = call("POST", "/" + encode(campaignName) + "/tasks", null, tasks, true);
        return answer == null ? null : MAPPER.readValue(answer, MAPS);
    }

    /** The answer's body; null for a 404 when asked (nullIfMissing), an IOException for any other status outside 2xx. */
    private String call(final String method, final String path, final Map<String, Object> parameters, final String body,
            final boolean nullIfMissing) throws IOException {
        if (http == null) {
            throw new IllegalStateException("initAuthentication() was not called");
        }
        final String query = parameters == null ? ""
                : parameters.entrySet().stream().filter(e -> e.getValue() != null)
                        .map(e -> encode(e.getKey()) + "=" + encode(String.valueOf(e.getValue()))).collect(Collectors.joining("&"));
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path + (query.isEmpty() ? "" : "?" + query)))
                .timeout(Duration.ofMinutes(2)).header("Authorization", "Bearer " + token).header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        final HttpResponse<String> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted: " + method + " " + path, e);
        }
        if (response.statusCode() == 404 && nullIfMissing) {
            return null;
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException(method + " " + url + path + " answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
