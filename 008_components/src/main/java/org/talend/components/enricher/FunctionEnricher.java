/*
 * Marks components annotated with Function as processing functions and publishes their scopes,
 * help page id and English display texts as metadata. The texts come from the Messages bundle in
 * the component class's own package, looked up with keys built from the Processor annotation's
 * name. If the bundle or any key cannot be read, the error is logged and only the fixed entries
 * are returned.
 */
package org.talend.components.enricher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.extensions.Function;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.spi.component.ComponentMetadataEnricher;

@Slf4j
public class FunctionEnricher implements ComponentMetadataEnricher {

    private static final String FUNCTION_META_PREFIX = "processor::function::";
    private static final String DELIMITER = ",";

    /*
     * Processor I18N keys in the package Messages bundle
     */
    public static final String NAME_I18N_KEY = "ProcessingFunctions.%s._displayName";

    /**
     * Each key is a format pattern whose %s is the processor name, e.g. name "X" gives
     * "ProcessingFunctions.X.processor.function.description._displayName".
     */
    public static final String DESCRIPTION_I18N_KEY = "ProcessingFunctions.%s.processor.function.description._displayName";

    public static final String CATEGORY_I18N_KEY = "ProcessingFunctions.%s.processor.function.categories._displayName";

    @Override
    public Map<String, String> onComponent(Type type, Annotation[] annotations) {
        HashMap<String, String> metas = new HashMap<>();
        for (Annotation annotation : annotations) {
            if (annotation instanceof org.talend.components.extensions.Function) {
                final Function function = (Function) annotation;
                metas.put("processor::type", "function");
                // Description and categories are always written as empty strings here; the
                // localized texts go under separate defaultLanguage* keys below.
                metas.put(FUNCTION_META_PREFIX + "description", "");
                metas.put(FUNCTION_META_PREFIX + "categories", "");
                // Scopes become their enum constant names joined by commas, e.g. two scopes A and
                // B give "A,B", and no scopes give "".
                metas
                        .put(FUNCTION_META_PREFIX + "scopes", Arrays.stream(function.scopes()).map(Enum::name).collect(
                                Collectors.joining(DELIMITER)));
                metas.put(FUNCTION_META_PREFIX + "helpPageId", function.helpPageId());
                try {
                    // The cast to Class and the package lookup run inside the try, so a type that
                    // is not a Class is caught and logged rather than escaping.
                    ResourceBundle defaultLanguageBundle =
                            ResourceBundle.getBundle(((Class<?>) type).getPackage().getName() + ".Messages", Locale.ENGLISH);
                    // Takes the name from the first Processor annotation. If there is none, ""
                    // produces keys such as "ProcessingFunctions._displayName", which will usually
                    // be missing from the bundle.
                    final String processorName = Arrays
                            .stream(annotations)
                            .filter(Processor.class::isInstance)
                            .map(Processor.class::cast)
                            .map(Processor::name)
                            .findFirst()
                            .orElse("");
                    // getString throws on a missing key. Because all three lookups run before any
                    // put, one missing key leaves none of the three localized entries in the map.
                    String defaultLanguageDisplayName = defaultLanguageBundle.getString(String.format(NAME_I18N_KEY, processorName));
                    String defaultLanguageDescription =
                            defaultLanguageBundle.getString(String.format(DESCRIPTION_I18N_KEY, processorName));
                    String defaultLanguageCategory =
                            defaultLanguageBundle.getString(String.format(CATEGORY_I18N_KEY, processorName));
                    metas.put(FUNCTION_META_PREFIX + "defaultLanguageDisplayName", defaultLanguageDisplayName);
                    metas.put(FUNCTION_META_PREFIX + "defaultLanguageDescription", defaultLanguageDescription);
                    metas.put(FUNCTION_META_PREFIX + "defaultLanguageCategory", defaultLanguageCategory);
                } catch (Exception e) {
                    // Any exception is logged and swallowed; the method still returns the entries
                    // written before the try.
                    log.error("Failed to retrieve the ResourceBundle values", e);
                }
            }
        }
        return metas;
    }
}
