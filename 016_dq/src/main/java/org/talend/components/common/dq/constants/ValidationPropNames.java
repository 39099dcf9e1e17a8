package org.talend.components.common.dq.constants;

/**
 * Names of records, fields and schema properties used by validation output.
 */
public class ValidationPropNames {

    /** Name of the record that will contain all fields, data + quality */
    public static final String OUTPUT_RECORD_NAME = "DataWithValidation"; //$NON-NLS-1$

    /** Name of the sub-record that will contain all the original fields */
    public static final String ORIGINAL_DATA_RECORD_NAME = "OriginalData"; //$NON-NLS-1$

    /**
     * Name of the sub-record that holds the quality results beside the original data.
     */
    public static final String VALIDATION_DATA_RECORD_NAME = "ValidationData"; //$NON-NLS-1$

    public static final String FIELD_QUALITY = "quality"; //$NON-NLS-1$
    
    public static final String FIELD_SEMANTIC = "semantic"; //$NON-NLS-1$
    
    public static final String FIELD_NATIVE = "native"; //$NON-NLS-1$

    public static final String FIELD_DQ_RULES = "dq_rules"; //$NON-NLS-1$

    public static final String QUALITY_AGGREGATE = "talend.component.qualityAggregate";

    public static final String QUALITY_AGGREGATE_TYPE = "talend.component.qualityAggregate.type";

    public static final String QUALITY_AGGREGATE_RULES = "talend.component.qualityAggregate.rules";

    public static final String GLOBAL_QUALITY = "talend.component.globalQuality";

    public static final String GLOBAL_DQ_RULES_BINDINGS = "talend.component.dqRules.bindings";

    private ValidationPropNames() {
    }
}
