/*
 * Holds the settings for listing S3 objects: the dataset, the output schema, and either one key
 * prefix used when listAll is on or a table of bucket entries when it is off. The two grid layouts
 * place these options on the main and Advanced tabs. The constructor turns encryption-related and
 * acceleration options off on the dataset's datastore.
 */
package org.talend.components.s3.list;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.s3.dataset.S3Dataset;
import org.talend.components.s3.tableenum.ListBucket;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({ //
        @GridLayout({ //
                // The main tab puts listAll and keyPrefix on one row and buckets on its own row
                // below; @ActiveIf makes only one of keyPrefix and buckets active at a time.
                @GridLayout.Row("dataset"), //
                @GridLayout.Row("schema"), //
                @GridLayout.Row({ "listAll", "keyPrefix" }), //
                @GridLayout.Row({ "buckets" }), //
                @GridLayout.Row({ "dieOnError" }) //
        }), //
        @GridLayout(names = "Advanced", value = { //
                @GridLayout.Row("dataset"), //
                @GridLayout.Row({ "getOwner" }) //
        }) //
})
@Documentation("Configuration for listing S3 objects based on key prefix filtering.")
public class ListProcessorConfiguration implements Serializable {

    @Option
    @Documentation("S3 Dataset.")
    private S3Dataset dataset;

    // Output schema, whose columns come from the discover-schema action named ListSchema.
    @Option
    @Documentation("Incoming metadata.")
    @Structure(discoverSchema = "ListSchema", type = Structure.Type.OUT)
    private List<String> schema;

    // Defaults to true, so keyPrefix starts active and buckets starts inactive until the user
    // turns this off.
    @Option
    @Documentation("List all buckets.")
    private boolean listAll = true;

    @Option
    @Documentation("The prefix to filter S3 objects in the bucket.")
    @ActiveIf(target = "listAll", value = "true")
    private String keyPrefix;

    @Option
    @Documentation("List of bucket entries containing a bucket name and an object prefix.")
    @ActiveIf(target = "listAll", value = "false")
    private List<ListBucket> buckets;

    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError;

    // Appears only on the Advanced tab.
    @Option
    @Documentation("Send request to get owner.")
    private boolean getOwner = false;

    // dataset has no initializer, so it is always null here and a new S3Dataset is created each
    // time. The client-side encryption flag, its display flag and acceleration are then forced off
    // on its datastore.
    public ListProcessorConfiguration() {
        if (dataset == null) {
            dataset = new S3Dataset();
        }
        dataset.getDatastore().setShowClientSideEncryptFlag(false);
        dataset.getDatastore().setClientSideEncrypt(false);
        dataset.getDatastore().setEnableAccelerate(false);
    }

}
