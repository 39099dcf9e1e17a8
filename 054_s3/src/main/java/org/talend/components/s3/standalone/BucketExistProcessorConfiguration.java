/*
 * Holds the bucket-existence check settings: an S3 dataset whose datastore supplies the connection
 * details, the bucket name, and whether errors stop the job. The dataset row appears on both the
 * main and Advanced layouts.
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

@Data
@Documentation("TODO fill the documentation for this configuration")
@GridLayouts({
        @GridLayout({
                @Row({ "dataset" }),
                @Row({ "bucket" }),
                @Row({"dieOnError"})
        }),
        @GridLayout(names = "Advanced", value = {
                @Row({ "dataset" })
        })
})
public class BucketExistProcessorConfiguration implements Serializable {

    @Option
    @Documentation("S3 Dataset.")
    private S3Dataset dataset;

    @Option
    @Documentation("Name of the S3 bucket to access.")
    private String bucket;

    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError;

    // The dataset field has no initializer, so a fresh dataset is created here. Its datastore
    // always starts with client-side encryption, that option's display flag and transfer
    // acceleration switched off.
    public BucketExistProcessorConfiguration() {
        if (dataset == null) {
            dataset = new S3Dataset();
        }
        dataset.getDatastore().setShowClientSideEncryptFlag(false);
        dataset.getDatastore().setClientSideEncrypt(false);
        dataset.getDatastore().setEnableAccelerate(false);
    }
}
