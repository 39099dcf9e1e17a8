package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * The PutRetentionMode enum specifies the retention modes for S3 objects.
 * These modes define how the object retention is enforced, with options for GOVERNANCE or COMPLIANCE.
 */
@Documentation("Enum representing the retention modes for S3 objects.")
public enum PutRetentionMode {
    /**
     * This enum has no value field, so name() is the only string form of these constants.
     */
    @Documentation("Governance mode.")
    GOVERNANCE,
    @Documentation("Compliance mode.")
    COMPLIANCE
}
