package org.talend.components.semanticmatch.common;

/**
 * The vector databases a semantic match can search.
 */
public enum VectorDBType {
    /**
     * This is the only type, and the factory falls back to it when none is set.
     */
    MILVUS
}
