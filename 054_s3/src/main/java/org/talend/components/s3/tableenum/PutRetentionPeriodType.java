package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * The PutRetentionPeriodType enum specifies the types of retention periods for S3 objects.
 * These types indicate whether the retention is set for a number of days or years.
 */
@Documentation("Enum representing the types of retention periods for S3 objects.")
public enum PutRetentionPeriodType {
    /**
     * This enum has no value field, so name() gives the only text form: DAYS or YEARS.
     */
    @Documentation("Retention period in days.")
    DAYS,
    @Documentation("Retention period in years.")
    YEARS
}
