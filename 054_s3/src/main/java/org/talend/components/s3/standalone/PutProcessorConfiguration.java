/*
 * Holds the options for uploading a file or stream to an S3 bucket under a given key. The layout
 * annotations split them into two forms: a main form for the target, source, encryption and error
 * handling, and an advanced form for multipart sizing, the access list, object lock and tags.
 * Lombok's @Data generates the accessors, equals, hashCode and toString. Serializable lets the
 * configuration be carried with the component. @ActiveIf conditions make each dependent option
 * visible only once its controlling flag is true.
 */
package org.talend.components.s3.standalone;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.s3.dataset.S3Dataset;
import org.talend.components.s3.tableenum.ListObjectTag;
import org.talend.components.s3.tableenum.PutCannedAccess;
import org.talend.components.s3.tableenum.PutRetentionMode;
import org.talend.components.s3.tableenum.PutRetentionPeriodType;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The dataset row appears in both the main and the advanced layout, so it can be reached from
 * either form; every other field sits in exactly one of the two.
 */
@Data
@GridLayouts({ @GridLayout({ @GridLayout.Row({ "dataset" }), @GridLayout.Row({ "bucket", "key" }),
        @GridLayout.Row({ "file" }), @GridLayout.Row({ "enableServerSideEncryption", "enableKms", "kmsId" }),
        @GridLayout.Row({ "dieOnError" }) }),
        @GridLayout(names = { GridLayout.FormType.ADVANCED }, value = { @GridLayout.Row({ "dataset" }),
                @GridLayout.Row({ "multipartThreshold", "partSize" }), @GridLayout.Row({ "cannedAccessControlList" }),
                @GridLayout.Row({ "enableObjectLock" }),
                @GridLayout.Row({ "retentionMode", "retentionPeriod", "retentionPeriodType" }),
                @GridLayout.Row({ "setObjectTags" }), @GridLayout.Row({ "objectTags" }) }) })
@Documentation("Configuration for the S3 Put Component.")
public class PutProcessorConfiguration implements Serializable {

    @Option
    @Documentation("S3 Dataset.")
    private S3Dataset dataset;

    @Option
    @Documentation("Name of the S3 bucket to access.")
    private String bucket;

    @Option
    @Documentation("The S3 key for the object.")
    private String key;

    // @Path asks the UI for a path widget for this string, which names the upload source.
    @Option
    @Documentation("File or stream.")
    @Path
    private String file;

    @Option
    @Documentation("Enable server-side encryption.")
    private boolean enableServerSideEncryption;

    // Visible only while server-side encryption is enabled.
    @Option
    @ActiveIf(target = "enableServerSideEncryption", value = "true")
    @Documentation("Enable KMS encryption.")
    private boolean enableKms;

    // The AND requires both flags, so enableKms true with enableServerSideEncryption false still
    // keeps the KMS ID hidden.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "enableKms", value = "true"),
            @ActiveIf(target = "enableServerSideEncryption", value = "true") })
    @Documentation("KMS ID for encryption.")
    private String kmsId;

    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError;

    // Defaults to 5, as does partSize; no range is checked here, so zero or negative ints are
    // accepted at this layer.
    @Option
    @Documentation("Multipart upload threshold.")
    private int multipartThreshold = 5;

    @Option
    @Documentation("Part size for multipart upload.")
    private int partSize = 5;

    // Defaults to NONE rather than null, so an untouched configuration still has a defined access
    // choice.
    @Option
    @Documentation("Canned Access Control List.")
    private PutCannedAccess cannedAccessControlList = PutCannedAccess.NONE;

    @Option
    @Documentation("Enable Object Lock.")
    private boolean enableObjectLock;

    // All three retention fields share the enableObjectLock condition, and their defaults
    // (GOVERNANCE, 1, DAYS) apply if object lock is turned on without editing them.
    @Option
    @ActiveIf(target = "enableObjectLock", value = "true")
    @Documentation("Retention mode.")
    private PutRetentionMode retentionMode = PutRetentionMode.GOVERNANCE;

    @Option
    @ActiveIf(target = "enableObjectLock", value = "true")
    @Documentation("Retention period.")
    private int retentionPeriod = 1;

    @Option
    @ActiveIf(target = "enableObjectLock", value = "true")
    @Documentation("Retention period type.")
    private PutRetentionPeriodType retentionPeriodType = PutRetentionPeriodType.DAYS;

    @Option
    @Documentation("Set object tags.")
    private boolean setObjectTags;

    // Has no default, so the list stays null until it is set, even when setObjectTags is true.
    @Option
    @ActiveIf(target = "setObjectTags", value = "true")
    @Documentation("Object tags.")
    private List<ListObjectTag> objectTags;
}
