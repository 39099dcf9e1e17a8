/*
 * Configures the bucket listing with an S3 dataset, a fixed output schema and a switch for also
 * listing directory buckets. The constructor always builds a new dataset and turns off client-side
 * encryption, its UI flag and transfer acceleration on that dataset's datastore.
 */
package org.talend.components.s3.list;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.s3.dataset.S3Dataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayout({
        @GridLayout.Row("dataset"),
        @GridLayout.Row("schema")})
@GridLayout(names = "Advanced", value = {
        @GridLayout.Row("dataset"),
        @GridLayout.Row("listDirectoryBuckets")})
@Documentation("TODO fill the documentation for this configuration")
@Data
public class BucketListProcessorConfiguration implements Serializable {

    /**
     * S3 dataset configuration.
     */
    @Option
    @Documentation("S3 datastore.")
    private S3Dataset dataset;

    // Output schema columns are discovered through BucketListSchema, the same name the emitter
    // declares as its fixed schema.
    @Option
    @Documentation("Incoming metadata.")
    @Structure(type = Structure.Type.OUT, discoverSchema = "BucketListSchema")

    private List<String> schema;

    // Read by BucketListProcessor.init; false keeps the listing to regular buckets.
    @Option
    @Documentation("Whether to list directory buckets along with regular buckets.")
    private boolean listDirectoryBuckets = false;

    public BucketListProcessorConfiguration() {
        if (dataset == null) {
            dataset = new S3Dataset();
        }
        dataset.getDatastore().setShowClientSideEncryptFlag(false);
        dataset.getDatastore().setClientSideEncrypt(false);
        dataset.getDatastore().setEnableAccelerate(false);
    }

}
