/*
 * Holds preparation references keyed by their reference string and exposes them as a stream or by
 * key; the stream collector fills the map in whatever order the source stream delivers.
 */
package org.talend.components.dataprep.service.versions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Stream;

public class PreparationReferences {

    /**
     * Insertion-ordered, so the stream from get() keeps the order in which references were
     * collected.
     */
    private final Map<String, PreparationReference> references = new LinkedHashMap<>();

    public Stream<PreparationReference> get() {
        return references.values().stream();
    }

    public PreparationReference get(final String prepId) {
        return references.get(prepId);
    }

    public static Collector<PreparationReference, PreparationReferences, PreparationReferences> collector() {
        return Collector.of(PreparationReferences::new, //
                (ref1, ref2) -> ref1.references.put(ref2.getReference(), ref2), //
                (ref1, ref2) -> {
                    // Used only when partial results are merged; the second container's entries
                    // come after the first's.
                    ref1.references.putAll(ref2.references);
                    return ref1;
                });
    }

}
