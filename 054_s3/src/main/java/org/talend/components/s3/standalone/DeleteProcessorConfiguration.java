/*
 * Holds the delete step's settings: the dataset, the bucket and key that name the object, and
 * whether an error stops execution. The main form puts bucket and key on one row, and the advanced
 * form shows the dataset again.
 */
package org.talend.components.s3.standalone;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.s3.dataset.S3Dataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({
        @GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row({ "bucket", "key" }), @GridLayout.Row("dieOnError") }),
        @GridLayout(names = GridLayout.FormType.ADVANCED, value = { @GridLayout.Row("dataset") }) })
@Documentation("Delete object runtime.")
public class DeleteProcessorConfiguration implements Serializable {

    @Option
    @Documentation("S3 Dataset.")
    private S3Dataset dataset;

    @Option
    @Documentation("Name of the S3 bucket to access.")
    private String bucket;

    @Option
    @Documentation("The S3 key for the object.")
    private String key;

    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError;

    // No field has an initializer, so dataset is always null at this point and a new S3Dataset is
    // created. Its datastore then has client-side encryption turned off and hidden, and transfer
    // acceleration disabled.
    public DeleteProcessorConfiguration() {
        if (this.dataset == null) {
            this.dataset = new S3Dataset();
        }
        dataset.getDatastore().setShowClientSideEncryptFlag(false);
        dataset.getDatastore().setClientSideEncrypt(false);
        dataset.getDatastore().setEnableAccelerate(false);
    }
}
