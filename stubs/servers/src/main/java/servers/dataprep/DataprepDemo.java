// Demo content of the data preparation stand-in: folder "/home" with preparation "customers" (id prep-1). Its
// current recipe has four steps (set row ids, delete row 2, replace "Paris" by "Paname" in city - both values
// vault-encrypted -, first non-empty of nick/name into coalesce_columns), its stored version "v1" two (the
// replacement, and a join of "product" on the Name of the Products that 042's OData/Input reads from the given OData
// service root - a lookup of another plugin, the root vault-encrypted). Preparation "cities" (id prep-2): one semantic
// step, clear the city values that are no CITY of the tenant's dictionary. Dictionary last version: 7 (CITY: Paris,
// Lyon, Rome).
package servers.dataprep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public final class DataprepDemo {

    public static final String PREPARATION_ID = "prep-1";

    public static final String SEMANTIC_PREPARATION_ID = "prep-2";

    /** The installed coordinates of the plugin holding the lookup input of version v1. */
    public static final String LOOKUP_PLUGIN = "dataconnectors:042_odata:1.0.0-SNAPSHOT";

    private DataprepDemo() {
    }

    public static DataprepServer publish(final DataprepServer server, final String odataRoot) {
        final JsonObject replace = step("c3", "ReplaceOnValue", Json.createObjectBuilder().add("scope", "COLUMN")
                .add("fieldsToProcess", Json.createArrayBuilder().add("city")).add("createNewField", false)
                .add("value", server.encrypt("Paris")).add("replaceWithValue", server.encrypt("Paname")));
        final JsonObject head = recipe(Json.createArrayBuilder()
                .add(step("c4", "Coalesce", Json.createObjectBuilder().add("scope", "MULTI_COLUMNS")
                        .add("fieldsToProcess", Json.createArrayBuilder().add("nick").add("name"))))
                .add(replace)
                .add(step("c1", "SetRowId", Json.createObjectBuilder().add("scope", "LINE")))
                .add(step("c2", "DeleteRow", Json.createObjectBuilder().add("scope", "LINE")
                        .add("rowsToProcess", Json.createArrayBuilder().add(2)))),
                // edges listed out of order: the chain is c1 -> c2 -> c3 -> c4
                Json.createArrayBuilder().add(edge("c3", "c4")).add(edge("c1", "c2")).add(edge("c2", "c3")));
        final JsonObject v1 = recipe(Json.createArrayBuilder().add(replace)
                .add(step("c5", "Join", Json.createObjectBuilder().add("scope", "COLUMN")
                        .add("fieldsToProcess", Json.createArrayBuilder().add("product"))
                        .add("joinKeys", Json.createArrayBuilder().add("Name")).add("joinFields", Json.createArrayBuilder().add("Price"))
                        .add("lookupConfiguration", Json.createObjectBuilder().add("name", "Input").add("family", "OData")
                                .add("pluginLocation", LOOKUP_PLUGIN)
                                .add("propertiesJson", "{\"configuration\":{\"dataset\":{\"entitySet\":\"Products\",\"datastore\":"
                                        + "{\"rootUrl\":\"" + server.encrypt(odataRoot) + "\"}}}}")))),
                Json.createArrayBuilder().add(edge("c3", "c5")));
        final JsonObject headSchema = schema(Json.createArrayBuilder()
                .add(field("name", "Name", Json.createArrayBuilder().add(type("string", "STRING"))))
                .add(field("nick", "Nick", Json.createArrayBuilder().add("null").add(type("string", "STRING"))))
                .add(field("city", "City", Json.createArrayBuilder().add(type("string", "CITY"))))
                .add(field("since", "Customer since", Json.createArrayBuilder().add(type("long", "DATE"))))
                .add(field("visits", "Visits", Json.createArrayBuilder().addNull().add(type("long", "INTEGER"))))
                .add(field("coalesce_columns", "coalesce_columns", Json.createArrayBuilder().add(type("string", "STRING")))));
        final JsonObject semantic = recipe(Json.createArrayBuilder().add(step("s1", "ClearInvalid", Json.createObjectBuilder()
                .add("scope", "COLUMN").add("fieldsToProcess", Json.createArrayBuilder().add("city"))
                .add("metadata", Json.createObjectBuilder().add("fields", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder().add("field", "city").add("semanticType", "CITY")))))),
                Json.createArrayBuilder());
        return server.dictionaryVersion(7).dictionary(7, jar("CITY|DICT|Paris;Lyon;Rome\n")).folder("home", "root", "/home", "home")
                .preparation(PREPARATION_ID, "customers", "home", "Alice", 1_700_000_000_000L, head, headSchema)
                .version(PREPARATION_ID, "v-1", "v1", "Alice", "2024-01-02T10:00:00.000+00:00", v1, headSchema)
                .version(PREPARATION_ID, "v-2", "v2", "Bob", "2024-03-04T08:30:00.000+00:00", head, headSchema)
                .preparation(SEMANTIC_PREPARATION_ID, "cities", "home", "Alice", 1_700_000_000_000L, semantic, schema(Json
                        .createArrayBuilder().add(field("city", "City", Json.createArrayBuilder().add(type("string", "CITY"))))));
    }

    private static JsonObject step(final String id, final String function, final JsonObjectBuilder configuration) {
        return Json.createObjectBuilder().add("id", id).add("plugin", "processing").add("family", "ProcessingFunctions")
                .add("name", function).add("properties", Json.createObjectBuilder().add("configuration", configuration)).build();
    }

    /** A dictionary jar holding the given categories.txt. */
    private static byte[] jar(final String categories) {
        final ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(jar)) {
            zip.putNextEntry(new ZipEntry("categories.txt"));
            zip.write(categories.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return jar.toByteArray();
    }

    private static JsonObject edge(final String source, final String target) {
        return Json.createObjectBuilder().add("source", source).add("target", target).build();
    }

    private static JsonObject recipe(final JsonArrayBuilder components, final JsonArrayBuilder edges) {
        return Json.createObjectBuilder().add("pipeline", Json.createObjectBuilder().add("components", components)
                .add("pipelineGraph", Json.createObjectBuilder().add("edges", edges))).build();
    }

    private static JsonObject field(final String name, final String original, final JsonArrayBuilder type) {
        return Json.createObjectBuilder().add("name", name).add("originalFieldName", original).add("type", type).build();
    }

    private static JsonObject type(final String type, final String dqNativeType) {
        return Json.createObjectBuilder().add("type", type).add("dqNativeType", dqNativeType).build();
    }

    private static JsonObject schema(final JsonArrayBuilder fields) {
        return Json.createObjectBuilder().add("fields", fields).build();
    }
}
