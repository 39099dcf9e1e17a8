/*
 * Chains several processing functions into one, built from a JSON array of function descriptors in
 * the configuration. The constructor parses that array, resolves each entry's plugin, family and
 * name key through a builder backed by the service loader, and creates the function from the
 * entry's "properties" object. transform applies the functions in array order to one shared record
 * builder and stops once the record is deleted. isCanceled reports whether any member that is
 * itself cancelable has been canceled.
 */
package org.talend.components.processing.functions.technical;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.talend.components.processing.functions.CancelableFunction;
import org.talend.components.processing.functions.GenericFunction;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Configuration of the Composite function.")
public class Composite implements CancelableFunction {

    /**
     * Kept in JSON array order, which matters because each function sees the record as changed by
     * the ones before it.
     */
    private final List<GenericFunction> functions;

    private final ProcessingFunctionsBuilder processingFunctionsBuilder;

    public Composite(final CompositeConfiguration configuration, ServiceLoader serviceLoader){
        processingFunctionsBuilder = ProcessingFunctionsBuilder.build(new FunctionLoaderImpl(serviceLoader));

        Iterator<JsonObject> jsonFunctions = loadFromString(configuration.getFunctions());
        ArrayList<GenericFunction> funcs = new ArrayList<>();

        for (Iterator<JsonObject> it = jsonFunctions; it.hasNext();){
            JsonObject jsonFunction = it.next();
            GenericFunction function = loadFunction(jsonFunction);
            funcs.add(function);
        }

        funcs.trimToSize();

        functions = funcs;
    }

    @Override public void transform(ExecutionContext executionContext, RecordBuilder recordBuilder) {
        for (GenericFunction function: functions){
            // stop applying further functions once the record has been deleted
            if(recordBuilder.isDeleted()){
                return;
            }

            function.transform(executionContext, recordBuilder);
        }
    }

    /**
     * True once one of the functions has been canceled (for instance its initialization failed).
     */
    @Override
    public boolean isCanceled() {
        // Functions that do not implement CancelableFunction never count, and an empty list gives
        // false.
        return functions.stream().anyMatch(f -> f instanceof CancelableFunction && ((CancelableFunction) f).isCanceled());
    }

    private FKey extractKey(final JsonObject function) {
        // getString throws if plugin, family or name is missing or not a string, which aborts
        // construction.
        String plugin = function.getString("plugin");
        String family = function.getString("family");
        String name = function.getString("name");

        return new FKey(plugin, family, name);
    }

    private GenericFunction loadFunction(final JsonObject function){
        FKey fKey = extractKey(function);

        ProcessingFunction processingFunction = processingFunctionsBuilder.get(fKey);

        // getJsonObject returns null when "properties" is absent, and that null is passed on to
        // newInstance as is.
        JsonObject config = function.getJsonObject("properties");

        return processingFunction.newInstance(config);
    }

    private Iterator<JsonObject> loadFromString(String payload){
        JsonReader jsonReader = Json.createReader(new StringReader(payload));

        // The payload must be a JSON array of objects, because readArray rejects other top-level
        // values and getValuesAs fails on a non-object element. An empty array gives a composite
        // that changes nothing.
        return jsonReader.readArray().getValuesAs(JsonObject.class).iterator();
    }
}
