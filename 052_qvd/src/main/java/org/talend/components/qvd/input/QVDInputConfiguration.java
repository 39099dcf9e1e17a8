/*
 * Groups the QVD input's options: the dataset, which leads through the datastore to the file path,
 * and the reading options, shown in two rows. qvdConfiguration starts as a new instance, so the
 * reading options have defaults even when only the dataset is set.
 */
package org.talend.components.qvd.input;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.qvd.dataset.QVDDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row("qvdConfiguration") })
@Documentation("QVD input configuration.")
public class QVDInputConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("QVD dataset.")
    private QVDDataset dataset;

    @Option
    @Documentation("QVD reading options.")
    private QVDReaderConfiguration qvdConfiguration = new QVDReaderConfiguration();
}
