/*
 * Copies the value of a ClearMatchingType annotation on a component into one metadata entry keyed
 * "processor::clearmatchingtype::value". Without that annotation the result is an empty map.
 */
package org.talend.components.enricher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.talend.components.extensions.ClearMatchingType;
import org.talend.sdk.component.spi.component.ComponentMetadataEnricher;

public class ClearMatchingTypeEnricher implements ComponentMetadataEnricher {

    private static final String PROCESSOR_META_PREFIX = "processor::clearmatchingtype::";

    public Map<String, String> onComponent(Type type, Annotation[] annotations) {
        final HashMap<String, String> metas = new HashMap<>();
        // Every annotation is scanned. If more than one ClearMatchingType were present, the last
        // value would overwrite earlier ones under the same key.
        for (Annotation annotation : annotations) {
            if (annotation instanceof ClearMatchingType) {
                final ClearMatchingType clearMatchingType = (ClearMatchingType) annotation;
                metas.put(PROCESSOR_META_PREFIX + "value", clearMatchingType.value());
            }
        }
        return metas;
    }
}
