/*
 * Turns an AcceptedFields annotation on a component into two metadata entries holding its accepted
 * data types and semantic types as comma-joined strings. Components without the annotation get an
 * empty, immutable map.
 */
package org.talend.components.enricher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.talend.components.extensions.AcceptedFields;
import org.talend.sdk.component.spi.component.ComponentMetadataEnricher;

public class AcceptFieldsEnricher implements ComponentMetadataEnricher {

    /**
     * Keys are this prefix plus "dataTypes" or "semanticTypes", e.g.
     * "processor::accepted::dataTypes".
     */
    private static final String FUNCTION_META_PREFIX = "processor::accepted::";

    @Override
    public Map<String, String> onComponent(Type type, Annotation[] annotations) {
        return Arrays
                .stream(annotations)
                .filter(AcceptedFields.class::isInstance)
                .map(AcceptedFields.class::cast)
                .findAny()
                .map(acceptedFields -> {
                    Map<String, String> metas = new HashMap<>();
                    // Elements are joined with commas, e.g. {"string","int"} becomes "string,int".
                    // An empty array yields "", so both keys are present whenever the annotation
                    // is.
                    metas.put(FUNCTION_META_PREFIX + "dataTypes", String.join(",", acceptedFields.dataTypes()));
                    metas.put(FUNCTION_META_PREFIX + "semanticTypes", String.join(",", acceptedFields.semanticTypes()));
                    return metas;
                })
                .orElse(Collections.emptyMap());
    }
}
