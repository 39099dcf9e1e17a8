/*
 * Holds an S3 dataset's single datastore setting. The constructor always creates a fresh datastore
 * and turns off both its show-check-access and check-accessibility flags.
 */
package org.talend.components.s3.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.s3.datastore.S3Datastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@DataSet("S3Dataset")
@GridLayout(@GridLayout.Row("datastore"))
@GridLayout(names = "Advanced", value = @GridLayout.Row("datastore"))
@Documentation("Configuration for Amazon S3 dataset defining the bucket and connection settings.")
@Data
public class S3Dataset implements Serializable {

    @Option
    @Documentation("Connection configuration for Amazon S3.")
    private S3Datastore datastore;

    public S3Dataset() {
        if (datastore == null) {
            datastore = new S3Datastore();
        }
        // Both flags are forced off only on the datastore created here; a datastore assigned later
        // through the Lombok setter keeps whatever flags it carries.
        datastore.setShowCheckAccessFlag(false);
        datastore.setCheckAccessibility(false);

    }

}
