/*
 * Holds the options for the bucket-deletion component: the dataset, the name of the bucket to
 * delete and whether an error stops execution. The datastore is set up with encryption and
 * acceleration turned off.
 */
package org.talend.components.s3.standalone;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.s3.dataset.S3Dataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout.Row;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The Advanced layout shows only the dataset.
 */
@Data
@GridLayouts({ @GridLayout({ @Row("dataset"), @Row("bucket"), @Row("dieOnError") }),
        @GridLayout(names = "Advanced", value = {
                @Row("dataset")
        }) })
@Documentation("TODO fill the documentation for this configuration")
public class BucketDeleteProcessorConfiguration implements Serializable {

    @Option
    @Documentation("S3 Dataset.")
    private S3Dataset dataset;

    @Option
    @Documentation("Name of the S3 bucket to access.")
    private String bucket;

    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError;

    // With no field initializer, the dataset is always null at this point, so each new
    // configuration starts from a fresh S3Dataset.
    public BucketDeleteProcessorConfiguration() {
        if (dataset == null) {
            dataset = new S3Dataset();
        }
        // Client-side encryption is hidden and turned off, and acceleration is turned off, because
        // deleting a bucket does not use them.
        dataset.getDatastore().setShowClientSideEncryptFlag(false);
        dataset.getDatastore().setClientSideEncrypt(false);
        dataset.getDatastore().setEnableAccelerate(false);
    }
}
