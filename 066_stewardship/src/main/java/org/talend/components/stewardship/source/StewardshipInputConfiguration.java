/*
 * Input component options: the dataset and metadata filters go on the main screen, and the
 * dataset, page size and consumption settings go on the Advanced screen.
 */
package org.talend.components.stewardship.source;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@GridLayouts({
        @GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row("metadata"), }),
        @GridLayout(names = "Advanced", value = { @GridLayout.Row("dataset"), @GridLayout.Row("batchSize"),
                @GridLayout.Row({ "markRecordsAsConsumed", "consumption" }) }) })
@Documentation("Stewardship task input configuration.")
public class StewardshipInputConfiguration implements Serializable {

    @Option
    @Documentation("Stewardship dataset.")
    private StewardshipDataset dataset;

    // Starts non-null, so postConstruct can read the metadata without a check.
    @Option
    @Documentation("Record metadata that is assigned.")
    private InputRecordMetadata metadata = new InputRecordMetadata();

    // Defaults to ALL, covering records of either consumption status.
    @Option
    @Documentation("Filters records according to their consumption status.")
    private Consumption consumption = Consumption.ALL;

    // False by default; when true, onPageDone sends the ids read so far to be consumed.
    @Option
    @Documentation("Whether to mark fetched records as consumed.")
    private boolean markRecordsAsConsumed;

    // Boxed so it can stay unset; only a positive value becomes the limit query parameter.
    @Option
    @Documentation("Page size.")
    private Integer batchSize;
}
