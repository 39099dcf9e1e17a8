/*
 * Input settings holding only the dataset, which is the single row of the form; the class is
 * serializable so the configuration can travel with the job.
 */
package org.talend.components.kudu.source;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.kudu.dataset.KuduDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout(@GridLayout.Row("dataset"))
@Documentation("Kudu input configuration.")
public class KuduInputConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Table to read.")
    private KuduDataset dataset;
}
