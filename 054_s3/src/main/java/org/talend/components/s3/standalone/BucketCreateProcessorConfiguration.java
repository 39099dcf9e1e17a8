/*
 * Holds the user options for the bucket-creation component: the dataset and datastore, the bucket
 * name, the error policy, and the advanced choices of canned ACL or directory bucket in one
 * availability zone.
 */
package org.talend.components.s3.standalone;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.s3.dataset.S3Dataset;
import org.talend.components.s3.tableenum.BucketCreateCannedAccess;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout.Row;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The main layout shows dataset, bucket and dieOnError. The Advanced layout shows the dataset
 * again together with the ACL and directory-bucket options.
 */
@Data
@GridLayouts({ @GridLayout({ @Row("dataset"), @Row("bucket"), @Row("dieOnError") }),
        @GridLayout(names = "Advanced", value = {
                @Row("dataset"),
                @Row("cannedAccessControlList"),
                @Row("directoryBucket"),
                @Row("availabilityZoneId")
        }) })
@Documentation("TODO fill the documentation for this configuration")
public class BucketCreateProcessorConfiguration implements Serializable {

    @Option
    @Documentation("S3 Dataset.")
    private S3Dataset dataset;

    @Option
    @Documentation("Name of the S3 bucket to access.")
    private String bucket;

    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError;

    @Option
    @Documentation("Directory bucket for express zone.")
    private boolean directoryBucket = false;

    // Shown in the form only while directoryBucket is true.
    @Option
    @Documentation("Availability Zone ID for the bucket.")
    @ActiveIf(target = "directoryBucket", value = "true")
    private String availabilityZoneId;

    // NONE makes the create request carry no ACL and no object-ownership setting.
    @Option
    @Documentation("Canned Access Control List.")
    private BucketCreateCannedAccess cannedAccessControlList = BucketCreateCannedAccess.NONE;

    // The dataset field has no initializer, so it is null when this constructor starts, and a
    // fresh S3Dataset is always created here.
    public BucketCreateProcessorConfiguration() {
        if (dataset == null) {
            dataset = new S3Dataset();
        }
        // Client-side encryption is hidden and turned off, and transfer acceleration is turned
        // off, for the datastore this component uses.
        dataset.getDatastore().setShowClientSideEncryptFlag(false);
        dataset.getDatastore().setClientSideEncrypt(false);
        dataset.getDatastore().setEnableAccelerate(false);
    }
}
