/*
 * Holds the settings for copying one S3 object: a dataset with its datastore, source bucket and
 * key, destination bucket and key, server-side encryption choices, canned ACL and dieOnError. The
 * ActiveIf conditions show enableKms only when server-side encryption is on, and kmsId only when
 * both encryption and KMS are on. CopyProcessor's run checks the same two flags itself before
 * using the key id.
 */
package org.talend.components.s3.standalone;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.s3.dataset.S3Dataset;
import org.talend.components.s3.tableenum.PutCannedAccess;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs.Operator;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout.Row;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Documentation("TODO fill the documentation for this configuration")
@GridLayouts({ @GridLayout(value = { @Row({ "dataset" }), // a line with dataset
        @Row({ "bucket", "sourceKey" }), // then a line with 2 fields
        @Row({ "destinationBucket", "destinationKey" }),
        @Row({ "enableServerSideEncryption", "enableKms", "kmsId" }),
        @Row({ "dieOnError" }) }), @GridLayout(names = "Advanced", value = {
        @Row({ "dataset" }), @Row({ "cannedAccessControlList" }) }) })
public class CopyProcessorConfiguration implements Serializable {

    @Option
    @Documentation("S3 Dataset.")
    private S3Dataset dataset;

    // Used by CopyProcessor as the source bucket of the copy.
    @Option
    @Documentation("Name of the S3 bucket to access.")
    private String bucket;

    @Option
    @Documentation("The S3 key for the object.")
    private String sourceKey;

    @Option
    @Documentation("The S3 bucket for the Destination.")
    private String destinationBucket;

    @Option
    @Documentation("The S3 key for the Destination.")
    private String destinationKey;

    @Option
    @Documentation("Enable server-side encryption.")
    private boolean enableServerSideEncryption;

    @Option
    @Documentation("Enable KMS encryption.")
    @ActiveIf(target = "enableServerSideEncryption", value = "true")
    private boolean enableKms;

    // Sent as the KMS key id only when enableServerSideEncryption and enableKms are both true.
    @Option
    @Documentation("KMS ID for encryption.")
    @ActiveIfs(operator = Operator.AND,
            value = {
                    @ActiveIf(target = "enableKms", value = "true"),
                    @ActiveIf(target = "enableServerSideEncryption", value = "true")
            }
    )
    private String kmsId;

    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError;

    // Defaults to NONE, which CopyProcessor turns into no ACL on the request. It is edited from
    // the Advanced layout.
    @Option
    @Documentation("Canned Access Control List.")
    private PutCannedAccess cannedAccessControlList = PutCannedAccess.NONE;

    // Runs after the cannedAccessControlList initializer. It creates the dataset and switches off
    // client-side encryption, its display flag and acceleration on the datastore.
    public CopyProcessorConfiguration() {
        if (dataset == null) {
            dataset = new S3Dataset();
        }
        dataset.getDatastore().setShowClientSideEncryptFlag(false);
        dataset.getDatastore().setClientSideEncrypt(false);
        dataset.getDatastore().setEnableAccelerate(false);
    }
}
