/*
 * Turns a SinglePartition annotation on a component into a partition-mode entry set to
 * "SINGLE_PARTITION", plus an optional condition entry when the annotation gives a non-blank
 * condition. Components without the annotation get an empty map.
 */
package org.talend.components.enricher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.extensions.SinglePartition;
import org.talend.sdk.component.spi.component.ComponentMetadataEnricher;

public class SinglePartitionEnricher implements ComponentMetadataEnricher {

    /**
     * Serves both as the mode key and as the base of the condition key,
     * "processor::processing::partitionMode::condition".
     */
    private static final String META_PREFIX = "processor::processing::partitionMode";

    @Override
    public Map<String, String> onComponent(Type type, Annotation[] annotations) {

        return Arrays
                .stream(annotations)
                .filter(SinglePartition.class::isInstance)
                .map(SinglePartition.class::cast)
                .findAny()
                .map(singlePartition -> {
                    Map<String, String> metas = new HashMap<>();
                    metas.put(META_PREFIX, "SINGLE_PARTITION");
                    // isNotBlank rejects null, "" and whitespace-only text such as "  ", so in
                    // those cases only the mode entry is emitted.
                    if (StringUtils.isNotBlank(singlePartition.condition())) {
                        metas.put(META_PREFIX + "::condition", singlePartition.condition());
                    }
                    return metas;
                })
                .orElse(Collections.emptyMap());
    }
}
