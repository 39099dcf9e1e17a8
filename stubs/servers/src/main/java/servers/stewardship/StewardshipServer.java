// Stand-in for the data stewardship server, with both APIs the connectors call, state in memory. 127.0.0.1, port 0;
// every call needs "Authorization: Bearer <token>".
// Sprint API under /api/data-governance/sprints: external-integrations/actions/list-sprints, {sprint}/external-integrations/
// sprint-summary (stewards, recordDataSchema), .../records (GET: filters workflowState, stewardAssigneeId, unassigned,
// priority, tag, isConsumed, paged by limit and cursor (last id given) with links.next.href; DELETE: same filters, answers
// recordIdsDeleted), .../records/actions/create-or-update (a record with a known externalId is updated),
// .../records/actions/delete-by-id and .../records/actions/consume (207, a status per record).
// Campaign API under /api/v1/campaigns: list (?details=true for full definitions), {name} (definition), {name}/participants
// ?state=, {name}/tasks (GET ?state=&query=&page=&size=; POST a JSON array of tasks to create or update (with an id),
// one {"result":...} or {"error":...} per task; DELETE ?query=), {name}/tasks/actions (POST {"action":"consumeTask",
// "parameters":{"consumed":true},"filter":query}). Queries: see Tql.
package servers.stewardship;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;

public class StewardshipServer {

    private static final String SPRINTS = "/api/data-governance/sprints/";

    private static final String CAMPAIGNS = "/api/v1/campaigns";

    private final String token;

    private final Map<String, Sprint> sprints = new LinkedHashMap<>();

    private final Map<String, Campaign> campaigns = new LinkedHashMap<>();

    private HttpServer server;

    private int lastId;

    public StewardshipServer(final String token) {
        this.token = token;
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL ("http://127.0.0.1:port"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Adds an empty sprint (status "ACTIVE"). */
    public synchronized Sprint sprint(final String id, final String name) {
        return sprints.computeIfAbsent(id, k -> new Sprint(id, name));
    }

    /** Adds an empty campaign of a type (RESOLUTION, ARBITRATION, MERGING, GROUPING). */
    public synchronized Campaign campaign(final String name, final String label, final String type) {
        return campaigns.computeIfAbsent(name, k -> new Campaign(name, label, type));
    }

    /** The records of a sprint as the records GET gives them (with "consumed"). */
    public synchronized List<JsonObject> records(final String sprint) {
        return new ArrayList<>(sprints.get(sprint).records.values());
    }

    /** The tasks of a campaign as they are stored. */
    public synchronized List<JsonObject> tasks(final String campaign) {
        return new ArrayList<>(campaigns.get(campaign).tasks.values());
    }

    /** Args: the token (default "steward-token"). Adds a sprint "s1" and a campaign "customers" to try. */
    public static void main(final String[] args) throws IOException {
        final StewardshipServer server = new StewardshipServer(args.length > 0 ? args[0] : "steward-token");
        server.sprint("s1", "Customers").field("name", "Customer name").field("city", null).steward("u1", "Ann", "ann@example.com");
        server.campaign("customers", "Customers", "RESOLUTION").field("name", "text").field("age", "integer")
                .state("New", "New", "ann").state("Resolved", "Resolved", "ann");
        System.out.println(server.start());
    }

    public final class Sprint {

        private final String id;

        private final String name;

        private final List<JsonObject> stewards = new ArrayList<>();

        private final List<JsonObject> schema = new ArrayList<>();

        private final Map<String, JsonObject> records = new LinkedHashMap<>();

        private Sprint(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public Sprint steward(final String stewardId, final String stewardName, final String email) {
            stewards.add(Json.createObjectBuilder().add("id", stewardId).add("name", stewardName).add("email", email).build());
            return this;
        }

        public Sprint field(final String fieldName, final String description) {
            final JsonObjectBuilder field = Json.createObjectBuilder().add("name", fieldName);
            if (description != null) {
                field.add("description", description);
            }
            schema.add(field.build());
            return this;
        }
    }

    public final class Campaign {

        private final String name;

        private final String label;

        private final String type;

        private final List<JsonObject> states = new ArrayList<>();

        private final List<JsonObject> fields = new ArrayList<>();

        private final List<JsonObject> choices = new ArrayList<>();

        private final Map<String, JsonObject> tasks = new LinkedHashMap<>();

        private JsonObject definition;

        private Campaign(final String name, final String label, final String type) {
            this.name = name;
            this.label = label;
            this.type = type;
        }

        public Campaign state(final String stateName, final String stateLabel, final String... participants) {
            states.add(Json.createObjectBuilder().add("name", stateName).add("label", stateLabel)
                    .add("participants", Json.createArrayBuilder(List.of(participants))).build());
            definition = null;
            return this;
        }

        /** A field of the tasks' records; types: text, integer, decimal, boolean, date, time, timestamp. */
        public Campaign field(final String fieldName, final String fieldType) {
            fields.add(Json.createObjectBuilder().add("name", fieldName).add("type", fieldType).build());
            definition = null;
            return this;
        }

        public Campaign choice(final String choiceName, final String choiceLabel) {
            choices.add(Json.createObjectBuilder().add("name", choiceName).add("label", choiceLabel).build());
            definition = null;
            return this;
        }

        private JsonObject definition() {
            if (definition == null) {
                definition = Json.createObjectBuilder().add("name", name).add("label", label).add("type", type).add("workflow", array(states))
                        .add("fields", array(fields)).add("choices", array(choices)).build();
            }
            return definition;
        }

        private List<String> names(final String list) {
            return definition().getJsonArray(list).stream().map(v -> v.asJsonObject().getString("name")).collect(Collectors.toList());
        }
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, problem(401, "Unauthorized", "Missing or wrong bearer token"));
                return;
            }
            final String path = exchange.getRequestURI().getPath();
            final String method = exchange.getRequestMethod();
            final Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith(SPRINTS)) {
                sprintApi(exchange, method, path.substring(SPRINTS.length()), query);
            } else if (path.equals(CAMPAIGNS) || path.startsWith(CAMPAIGNS + "/")) {
                campaignApi(exchange, method, path.substring(CAMPAIGNS.length()), query);
            } else {
                send(exchange, 404, problem(404, "Not found", path));
            }
        } catch (final IllegalArgumentException | ClassCastException | NullPointerException | javax.json.JsonException e) {
            send(exchange, 400, problem(400, "Bad request", String.valueOf(e.getMessage())));
        } catch (final RuntimeException e) {
            send(exchange, 500, problem(500, "Server error", e.toString()));
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- sprint API

    private void sprintApi(final HttpExchange exchange, final String method, final String rest, final Map<String, List<String>> query)
            throws IOException {
        if ("external-integrations/actions/list-sprints".equals(rest)) {
            final JsonArrayBuilder list = Json.createArrayBuilder();
            sprints.values().forEach(s -> list.add(Json.createObjectBuilder().add("id", s.id).add("name", s.name).add("status", "ACTIVE")));
            send(exchange, 200, Json.createObjectBuilder().add("sprints", list).build());
            return;
        }
        final String[] parts = rest.split("/external-integrations/?", 2);
        final Sprint sprint = sprints.get(parts[0]);
        if (sprint == null || parts.length < 2) {
            send(exchange, 404, problem(404, "Not found", "No sprint '" + parts[0] + "'"));
            return;
        }
        final String operation = method + " " + parts[1];
        switch (operation) {
        case "GET sprint-summary":
            send(exchange, 200, Json.createObjectBuilder().add("stewards", array(sprint.stewards))
                    .add("recordDataSchema", array(sprint.schema)).build());
            break;
        case "GET records":
            listRecords(exchange, sprint, query);
            break;
        case "DELETE records":
            final List<String> deleted = sprint.records.values().stream().filter(recordFilter(query)).map(r -> r.getString("id"))
                    .collect(Collectors.toList());
            deleted.forEach(sprint.records::remove);
            send(exchange, 200, Json.createObjectBuilder().add("recordIdsDeleted", Json.createArrayBuilder(deleted)).build());
            break;
        case "POST records/actions/create-or-update":
            final JsonArrayBuilder results = Json.createArrayBuilder();
            read(exchange).asJsonObject().getJsonArray("data").forEach(item -> results.add(createOrUpdate(sprint, item.asJsonObject())));
            send(exchange, 207, Json.createObjectBuilder().add("data", results).build());
            break;
        case "POST records/actions/delete-by-id":
            send(exchange, 207, perRecord(sprint, read(exchange).asJsonObject().getJsonArray("recordIdsToDelete"),
                    id -> sprint.records.remove(id)));
            break;
        case "POST records/actions/consume":
            send(exchange, 207, perRecord(sprint, read(exchange).asJsonObject().getJsonArray("recordIdsToConsume"),
                    id -> sprint.records.put(id, Json.createObjectBuilder(sprint.records.get(id)).add("consumed", true).build())));
            break;
        default:
            send(exchange, 404, problem(404, "Not found", operation));
        }
    }

    /** A page of the matching records after the cursor (the id of the last record of the previous page). */
    private void listRecords(final HttpExchange exchange, final Sprint sprint, final Map<String, List<String>> query) throws IOException {
        final int limit = Integer.parseInt(first(query, "limit", "50"));
        final List<String> order = new ArrayList<>(sprint.records.keySet());
        final int after = order.indexOf(first(query, "cursor", null));
        final List<JsonObject> matching = order.subList(after + 1, order.size()).stream().map(sprint.records::get)
                .filter(recordFilter(query)).collect(Collectors.toList());
        final List<JsonObject> page = matching.subList(0, Math.min(limit, matching.size()));
        final JsonObjectBuilder links = Json.createObjectBuilder();
        if (matching.size() > limit) {
            final Map<String, List<String>> next = new LinkedHashMap<>(query);
            next.put("cursor", List.of(page.get(page.size() - 1).getString("id")));
            links.add("next", Json.createObjectBuilder().add("href", SPRINTS + sprint.id + "/external-integrations/records?" + next.entrySet()
                    .stream().flatMap(e -> e.getValue().stream().map(v -> encode(e.getKey()) + "=" + encode(v))).collect(Collectors.joining("&"))));
        }
        send(exchange, 200, Json.createObjectBuilder().add("data", array(page)).add("links", links).build());
    }

    private static Predicate<JsonObject> recordFilter(final Map<String, List<String>> query) {
        Predicate<JsonObject> filter = r -> true;
        if (query.containsKey("workflowState")) {
            filter = filter.and(r -> query.get("workflowState").contains(r.getString("workflowState")));
        }
        final List<String> assignees = query.getOrDefault("stewardAssigneeId", List.of());
        final boolean unassigned = "true".equals(first(query, "unassigned", null));
        if (!assignees.isEmpty() || unassigned) {
            filter = filter.and(r -> r.isNull("stewardAssignee") ? unassigned
                    : assignees.contains(r.getJsonObject("stewardAssignee").getString("id")));
        }
        if (query.containsKey("priority")) {
            filter = filter.and(r -> query.get("priority").contains(r.getString("priority")));
        }
        if (query.containsKey("tag")) {
            filter = filter.and(r -> r.getJsonArray("tags").getValuesAs(JsonString.class).stream()
                    .anyMatch(t -> query.get("tag").contains(t.getString())));
        }
        if (query.containsKey("isConsumed")) {
            filter = filter.and(r -> String.valueOf(r.getBoolean("consumed")).equals(first(query, "isConsumed", null)));
        }
        return filter;
    }

    private JsonObject createOrUpdate(final Sprint sprint, final JsonObject item) {
        final List<String> known = sprint.schema.stream().map(f -> f.getString("name")).collect(Collectors.toList());
        final Map<String, JsonValue> values = new LinkedHashMap<>();
        for (final JsonValue field : item.getJsonArray("fields")) {
            final String name = field.asJsonObject().getString("name");
            if (!known.contains(name)) {
                return problem(400, "Unknown field", "The sprint has no field '" + name + "'");
            }
            values.put(name, field.asJsonObject().get("value"));
        }
        JsonValue assignee = JsonValue.NULL;
        if (item.containsKey("stewardAssigneeId")) {
            final String id = item.getString("stewardAssigneeId");
            assignee = sprint.stewards.stream().filter(s -> s.getString("id").equals(id)).findFirst().orElse(null);
            if (assignee == null) {
                return problem(400, "Unknown steward", "The sprint has no steward '" + id + "'");
            }
        }
        final String externalId = item.getString("externalId", null);
        final JsonObject existing = externalId == null ? null
                : sprint.records.values().stream().filter(r -> externalId.equals(r.getString("externalId", null))).findFirst().orElse(null);
        final String now = Instant.now().toString();
        final JsonObjectBuilder record = existing == null
                ? Json.createObjectBuilder().add("id", "r" + (++lastId)).add("workflowState", "TO_CORRECT").add("createdAt", now)
                        .add("consumed", false).add("externalId", externalId == null ? JsonValue.NULL : Json.createValue(externalId))
                : Json.createObjectBuilder(existing);
        if (existing != null) {
            existing.getJsonArray("fields").forEach(f -> values.putIfAbsent(f.asJsonObject().getString("name"), f.asJsonObject().get("value")));
        }
        final JsonArrayBuilder fields = Json.createArrayBuilder();
        values.forEach((name, value) -> fields.add(Json.createObjectBuilder().add("name", name).add("value", value)));
        record.add("fields", fields).add("priority", item.getString("priority", existing == null ? "MEDIUM" : existing.getString("priority")))
                .add("stewardAssignee", assignee != JsonValue.NULL || existing == null ? assignee : existing.get("stewardAssignee"))
                .add("tags", item.containsKey("tags") ? item.getJsonArray("tags") : existing == null ? JsonValue.EMPTY_JSON_ARRAY : existing.get("tags"))
                .add("lastModifiedAt", now)
                .add("lastModifier", Json.createObjectBuilder().add("id", "api").add("name", "API client").add("email", "api@localhost"));
        final JsonObject saved = record.build();
        sprint.records.put(saved.getString("id"), saved);
        return Json.createObjectBuilder().add("status", existing == null ? 201 : 200).add("id", saved.getString("id")).build();
    }

    private static JsonObject perRecord(final Sprint sprint, final JsonArray ids, final java.util.function.Consumer<String> action) {
        final JsonArrayBuilder data = Json.createArrayBuilder();
        for (final JsonString id : ids.getValuesAs(JsonString.class)) {
            final boolean found = sprint.records.containsKey(id.getString());
            if (found) {
                action.accept(id.getString());
            }
            data.add(Json.createObjectBuilder().add("id", id.getString()).add("status", found ? 200 : 404));
        }
        return Json.createObjectBuilder().add("data", data).build();
    }

    // ---------------------------------------------------------------- campaign API

    private void campaignApi(final HttpExchange exchange, final String method, final String rest, final Map<String, List<String>> query)
            throws IOException {
        if (rest.isEmpty() || "/".equals(rest)) {
            final boolean details = "true".equals(first(query, "details", "false"));
            final JsonArrayBuilder list = Json.createArrayBuilder();
            campaigns.values().forEach(c -> list.add(details ? c.definition()
                    : Json.createObjectBuilder().add("name", c.name).add("label", c.label).add("type", c.type).build()));
            send(exchange, 200, list.build());
            return;
        }
        final String[] parts = rest.substring(1).split("/", 2);
        final Campaign campaign = campaigns.get(URLDecoder.decode(parts[0], StandardCharsets.UTF_8));
        if (campaign == null) {
            send(exchange, 404, problem(404, "Not found", "No campaign '" + parts[0] + "'"));
            return;
        }
        final String operation = method + " " + (parts.length > 1 ? parts[1] : "");
        switch (operation) {
        case "GET ":
            send(exchange, 200, campaign.definition());
            break;
        case "GET participants":
            final String state = first(query, "state", null);
            final JsonArrayBuilder participants = Json.createArrayBuilder();
            campaign.definition().getJsonArray("workflow").stream().map(JsonValue::asJsonObject)
                    .filter(s -> s.getString("name").equals(state)).forEach(s -> s.getJsonArray("participants").forEach(participants::add));
            send(exchange, 200, participants.build());
            break;
        case "GET tasks":
            final String wanted = first(query, "state", null);
            final Predicate<JsonObject> filter = Tql.parse(first(query, "query", null));
            final int size = Integer.parseInt(first(query, "size", "50"));
            final int page = Integer.parseInt(first(query, "page", "0"));
            send(exchange, 200, array(campaign.tasks.values().stream()
                    .filter(t -> wanted == null || wanted.equals(t.getString("currentState", null))).filter(filter)
                    .skip((long) page * size).limit(size).collect(Collectors.toList())).build());
            break;
        case "POST tasks":
            final JsonArrayBuilder results = Json.createArrayBuilder();
            read(exchange).asJsonArray().forEach(t -> results.add(createOrUpdate(campaign, t.asJsonObject())));
            send(exchange, 200, results.build());
            break;
        case "DELETE tasks":
            final Predicate<JsonObject> selected = Tql.parse(first(query, "query", null));
            final List<String> ids = campaign.tasks.values().stream().filter(selected).map(t -> t.getString("id")).collect(Collectors.toList());
            ids.forEach(campaign.tasks::remove);
            send(exchange, 200, Json.createObjectBuilder().add("deleted", ids.size()).build());
            break;
        case "POST tasks/actions":
            final JsonObject action = read(exchange).asJsonObject();
            if (!"consumeTask".equals(action.getString("action"))) {
                throw new IllegalArgumentException("Unknown action '" + action.getString("action") + "'");
            }
            final boolean consumed = action.getJsonObject("parameters").getBoolean("consumed");
            final Predicate<JsonObject> matching = Tql.parse(action.getString("filter", null));
            final List<String> consumedIds = campaign.tasks.values().stream().filter(matching).map(t -> t.getString("id"))
                    .collect(Collectors.toList());
            consumedIds.forEach(id -> campaign.tasks.put(id, Json.createObjectBuilder(campaign.tasks.get(id)).add("consumed", consumed).build()));
            send(exchange, 200, Json.createObjectBuilder().add("updated", consumedIds.size()).build());
            break;
        default:
            send(exchange, 404, problem(404, "Not found", operation));
        }
    }

    /** Checks a task against the campaign (type, state, record fields) and stores it: new, or over the task of its id. */
    private JsonObject createOrUpdate(final Campaign campaign, final JsonObject task) {
        final String error;
        final List<JsonObject> records = new ArrayList<>();
        if (task.containsKey("record") && !task.isNull("record")) {
            records.add(task.getJsonObject("record"));
        }
        if (task.containsKey("sourceRecords")) {
            task.getJsonArray("sourceRecords").forEach(s -> records.add(s.asJsonObject().getJsonObject("record")));
        }
        final List<String> fields = campaign.names("fields");
        final String unknown = records.stream().flatMap(r -> r.keySet().stream()).filter(f -> !fields.contains(f)).findFirst().orElse(null);
        if (!campaign.type.equals(task.getString("type", null))) {
            error = "The task type " + task.get("type") + " is not the campaign's type " + campaign.type;
        } else if (!campaign.names("workflow").contains(task.getString("currentState", ""))) {
            error = "The campaign has no state " + task.get("currentState");
        } else if (records.isEmpty()) {
            error = "The task has no record";
        } else if (unknown != null) {
            error = "The campaign has no field '" + unknown + "'";
        } else {
            error = null;
        }
        if (error != null) {
            return Json.createObjectBuilder().add("error", error).build();
        }
        final String id = task.getString("id", null);
        final boolean update = id != null && campaign.tasks.containsKey(id);
        final JsonObjectBuilder stored = update ? Json.createObjectBuilder(campaign.tasks.get(id))
                : Json.createObjectBuilder().add("id", "t" + (++lastId)).add("consumed", false).add("creation", System.currentTimeMillis());
        task.forEach((k, v) -> {
            if (!"id".equals(k)) {
                stored.add(k, v);
            }
        });
        final JsonObject saved = stored.add("lastUpdate", System.currentTimeMillis()).build();
        campaign.tasks.put(saved.getString("id"), saved);
        return Json.createObjectBuilder().add("result", Json.createObjectBuilder().add("id", saved.getString("id"))
                .add("action", update ? "updated" : "created")).build();
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static JsonArrayBuilder array(final List<? extends JsonValue> values) {
        final JsonArrayBuilder array = Json.createArrayBuilder();
        values.forEach(array::add);
        return array;
    }

    private static Map<String, List<String>> query(final String raw) {
        final Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static String first(final Map<String, List<String>> query, final String key, final String otherwise) {
        return query.getOrDefault(key, List.of()).stream().filter(Objects::nonNull).findFirst().orElse(otherwise);
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static JsonValue read(final HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return Json.createReader(in).readValue();
        }
    }

    private static JsonObject problem(final int status, final String title, final String detail) {
        return Json.createObjectBuilder().add("status", status).add("title", title).add("detail", detail).build();
    }

    private static void send(final HttpExchange exchange, final int status, final JsonStructure body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
