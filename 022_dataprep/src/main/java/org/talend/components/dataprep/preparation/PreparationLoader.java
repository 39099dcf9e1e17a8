/*
 * Turns a preparation description into a runnable Preparation. PipelineGraph.build turns the
 * pipeline object into a sequence of function configurations, and each configuration has its
 * strings decrypted through ConfigDecryptor. The decrypted list is then serialized as a JSON array
 * string into a CompositeConfiguration, which Composite loads with the given ServiceLoader.
 * Separately, loadDependencies scans the same pipeline's components for lookup configurations and
 * collects their plugin locations. The decrypt function and i18n messages are set at construction
 * and shared by every call.
 */
package org.talend.components.dataprep.preparation;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import lombok.RequiredArgsConstructor;

import org.talend.components.dataprep.preparation.graph.GraphException;
import org.talend.components.dataprep.preparation.graph.PipelineGraph;
import org.talend.components.dataprep.service.I18nMessage;
import org.talend.components.processing.functions.CancelableFunction;
import org.talend.components.processing.functions.technical.Composite;
import org.talend.components.processing.functions.technical.CompositeConfiguration;
import org.talend.components.processing.functions.technical.ServiceLoader;

@RequiredArgsConstructor
public class PreparationLoader {

    private final Function<String, String> decryptFunction;

    private final I18nMessage i18n;

    /**
     * The Preparation always receives the fixed id and name strings shown here. A GraphException
     * from building the graph propagates to the caller.
     */
    public Preparation load(JsonObject preparationDescription, ServiceLoader serviceLoader)
            throws GraphException {
        JsonObject pipeline = preparationDescription.getJsonObject("pipeline");
        Iterable<JsonObject> pipelineGraph = PipelineGraph.build(pipeline);
        CancelableFunction function = loadFunctions(pipelineGraph, serviceLoader);
        return new Preparation("id", "name", function, i18n);
    }

    private CancelableFunction loadFunctions(Iterable<JsonObject> functions, ServiceLoader serviceLoader) {
        // The iteration order of the graph becomes the array order that Composite receives as its
        // functions setting.
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        for (JsonObject jsonFunction : functions) {
            jsonArrayBuilder.add(convertConfiguration(jsonFunction));
        }
        JsonArray jsonConfig = jsonArrayBuilder.build();

        CompositeConfiguration compositeCfg = new CompositeConfiguration();
        // The functions are handed over as serialized JSON text, not as a JSON value.
        compositeCfg.setFunctions(jsonConfig.toString());
        return new Composite(compositeCfg, serviceLoader);
    }

    /**
     * Returns lookup plugin locations in component order with duplicates removed. Entries in
     * components that are not objects are skipped.
     */
    public List<String> loadDependencies(final JsonObject prepDescription) {
        JsonObject pipeline = prepDescription.getJsonObject("pipeline");
        JsonArray components = pipeline.getJsonArray("components");
        return components.stream()
                .filter(JsonObject.class::isInstance)
                .map(JsonValue::asJsonObject)
                .flatMap(this::toReferences)
                .distinct()
                .collect(Collectors.toList());
    }

    private Stream<String> toReferences(final JsonObject json) {
        try {
            // The lookup is read by JSON Pointer. When any step of the path is missing, JSON-P
            // throws JsonException, which is swallowed below so that the component contributes
            // nothing.
            JsonValue lookup = json.getValue("/properties/configuration/lookupConfiguration");
            if (lookup instanceof JsonObject) {
                String lookupRef = toReference(lookup.asJsonObject());
                if (lookupRef != null) {
                    return Stream.of(lookupRef);
                }
            }
        } catch (final JsonException je) {
            // no-op
        }
        return Stream.empty();
    }

    /**
     * A reference is produced only when name, family and pluginLocation are all present, and only
     * the plugin location is kept. For example, a lookup with all three and pluginLocation "p.jar"
     * gives "p.jar", while one lacking family gives null.
     */
    private String toReference(final JsonObject json) {
        final JsonString name = json.getJsonString("name");
        final JsonString family = json.getJsonString("family");
        final JsonString pluginLocation = json.getJsonString("pluginLocation");
        if (name != null && family != null && pluginLocation != null) {
            return pluginLocation.getString();
        }
        return null;
    }

    /**
     * Decryption is the only conversion applied to each function configuration.
     */
    private JsonObject convertConfiguration(JsonObject jsonFunction) {
        return decrypt(jsonFunction);
    }

    private JsonObject decrypt(JsonObject cfg) {
        // A new decryptor is built per call, but every one wraps the same shared decrypt function.
        ConfigDecryptor decryptor = new ConfigDecryptor(decryptFunction);
        return decryptor.decrypt(cfg);
    }

}
