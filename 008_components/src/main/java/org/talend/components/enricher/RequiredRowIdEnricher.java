/*
 * Publishes a single flag when a component carries RequiredRowId: the key
 * "processor::processing::requiredRowId" mapped to "true". Otherwise the result is an empty map.
 */
package org.talend.components.enricher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.talend.components.extensions.RequiredRowId;
import org.talend.sdk.component.spi.component.ComponentMetadataEnricher;

public class RequiredRowIdEnricher implements ComponentMetadataEnricher {

    /**
     * This is the full key, not a prefix, and the only key this enricher writes.
     */
    private static final String META_PREFIX = "processor::processing::requiredRowId";

    @Override
    public Map<String, String> onComponent(Type type, Annotation[] annotations) {

        // Only the annotation's presence matters; none of its members are read.
        return Arrays
                .stream(annotations)
                .filter(RequiredRowId.class::isInstance)
                .map(RequiredRowId.class::cast)
                .findAny()
                .map(requiredRowId -> {
                    Map<String, String> metas = new HashMap<>();
                    metas.put(META_PREFIX, Boolean.TRUE.toString());
                    return metas;
                })
                .orElse(Collections.emptyMap());
    }
}
