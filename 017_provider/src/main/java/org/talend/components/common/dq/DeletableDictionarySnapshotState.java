package org.talend.components.common.dq;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;

/**
 * A registered dictionary snapshot, whether it is in use, and which dictionary it is.
 */
@Getter
@AllArgsConstructor
public class DeletableDictionarySnapshotState {

    /**
     * The snapshot this state tracks; the flag and metadata below describe it.
     */
    private final DeletableDictionarySnapshot dictionarySnapshot;

    private final boolean active;

    /**
     * Which tenant and version the snapshot was built from, kept beside the snapshot itself.
     */
    private final DictionaryMetadata metadata;
}
