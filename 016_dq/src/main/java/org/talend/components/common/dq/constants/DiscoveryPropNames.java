package org.talend.components.common.dq.constants;

/**
 * Property keys written on each field schema by discovery and read back on the next run to keep
 * forced types.
 */
public class DiscoveryPropNames {

    /**
     * Avro property names that contain the results of the field type discovery. These results include the semantic type,
     * the native type, and a aggregates containing full statistics.
     *
     */
    public static final String SEMANTIC_TYPE = "dqType";

    public static final String SEMANTIC_TYPE_LABEL = "dqTypeLabel";

    public static final String SEMANTIC_TYPE_ID = "dqTypeId";

    public static final String NATIVE_TYPE = "dqNativeType";

    /**
     * Read from the previous output schema; when true, the stored semantic type is kept instead of
     * the discovered one.
     */
    public static final String IS_SEMANTIC_FORCED = "isForced";

    public static final String IS_NATIVE_FORCED = "isNativeForced";

    /**
     * Field schema property holding the semantic matchings list and total, built from the semantic
     * counter.
     */
    public static final String SEMANTIC_AGGREGATE = "talend.component.semanticType";

    public static final String NATIVE_AGGREGATE = "talend.component.dqType";

    public static final String AGGREGATE_MATCHINGS = "matchings";

    public static final String AGGREGATE_TOTAL = "total";

    public static final String MATCHING_SEMANTIC_TYPE_ID = "id";

    public static final String MATCHING_SEMANTIC_TYPE_NAME = "name";

    public static final String MATCHING_NATIVE_TYPE_NAME = "dataType";

    public static final String MATCHING_TOTAL = "total";

    public static final String MATCHING_SCORE = "score";

    private DiscoveryPropNames() {
    }

}
