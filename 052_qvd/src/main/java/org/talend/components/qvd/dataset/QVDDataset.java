/*
 * Wraps a QVD datastore as the QVDDataset configuration, with chained setters. It holds only the
 * datastore, so its file path is read under dataset.datastore.localFilePath.
 */
package org.talend.components.qvd.dataset;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.qvd.datastore.QVDDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@DataSet("QVDDataset")
@GridLayout({ @GridLayout.Row("datastore") })
@Documentation("QVD dataset.")
public class QVDDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    // Left null until set, since it has no initializer.
    @Option
    @Documentation("QVD datastore.")
    private QVDDatastore datastore;
}
