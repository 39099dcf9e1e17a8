/*
 * Translates a RequiredMetadata annotation on a component into entries saying which metadata it
 * needs: data types, semantic types and named statistics. Only requested items produce keys, so a
 * missing key means "not required" and no "false" entry is ever written. Components without the
 * annotation get an empty, immutable map.
 */
package org.talend.components.enricher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.talend.components.extensions.RequiredMetadata;
import org.talend.sdk.component.spi.component.ComponentMetadataEnricher;

public class RequiredMetadataEnricher implements ComponentMetadataEnricher {

    private static final String FUNCTION_META_PREFIX = "processor::metadata::";

    private static final String DELIMITER = ",";

    @Override
    public Map<String, String> onComponent(Type type, Annotation[] annotations) {
        return Arrays.stream(annotations).filter(RequiredMetadata.class::isInstance).map(RequiredMetadata.class::cast).findAny()
                .map(requiredMetadata -> {
                    Map<String, String> metas = new HashMap<>();
                    // The boolean flags are emitted only when true. The annotation present with
                    // both flags false and no statistics gives an empty map.
                    if (requiredMetadata.dataTypes()) {
                        metas.put(FUNCTION_META_PREFIX + "dataTypes", "true");
                    }
                    if (requiredMetadata.semanticTypes()) {
                        metas.put(FUNCTION_META_PREFIX + "semanticTypes", "true");
                    }
                    // isNotEmpty treats both null and a zero-length array as empty, so the key is
                    // skipped in those cases. For example {"min","max"} becomes "min,max".
                    if (ArrayUtils.isNotEmpty(requiredMetadata.statistics())) {
                        metas.put(FUNCTION_META_PREFIX + "statistics", String.join(DELIMITER, requiredMetadata.statistics()));
                    }
                    return metas;
                }).orElse(Collections.emptyMap());
    }
}
