/*
 * Registry of the plugin's processing functions keyed by FKey. build fills it once from whatever
 * the loader finds under the functions package, and get reads it, failing at once on an unknown
 * key.
 */
package org.talend.components.processing.functions.technical;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The processing functions of this plugin, by key.
 */
public class ProcessingFunctionsBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<FKey, ProcessingFunction> functions = new LinkedHashMap<>();

    public static ProcessingFunctionsBuilder build(final FunctionLoader loader) {
        final ProcessingFunctionsBuilder builder = new ProcessingFunctionsBuilder();
        // A later function with an equal key replaces an earlier one, and the map keeps
        // first-insertion order.
        loader.find("org.talend.components.processing.functions").forEach(f -> builder.functions.put(f.getKey(), f));
        return builder;
    }

    public ProcessingFunction get(final FKey key) {
        final ProcessingFunction function = functions.get(key);
        if (function == null) {
            throw new IllegalArgumentException("Unknown function " + key);
        }
        return function;
    }
}
