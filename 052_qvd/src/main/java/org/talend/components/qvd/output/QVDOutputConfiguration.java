/*
 * Holds the settings of the QVD output processor: the dataset that locates the file, the format
 * options handed to the record writer and two file-handling flags. The main form shows only the
 * dataset and format options, while the advanced form also shows both flags.
 */
package org.talend.components.qvd.output;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.common.stream.format.qvd.QVDWriterConfiguration;
import org.talend.components.qvd.dataset.QVDDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@GridLayouts({
        @GridLayout({ // the generated layout put one configuration entry per line
                @GridLayout.Row("dataset"), @GridLayout.Row("qvdConfiguration") }),
        @GridLayout(names = { GridLayout.FormType.ADVANCED }, value = {
                // advanced uses a different form name to not be mixed with
                // the main parameters
                @GridLayout.Row("dataset"), @GridLayout.Row("createFolderIfNotExists"),
                @GridLayout.Row("failIfAlreadyExists"), @GridLayout.Row("qvdConfiguration") }) })
@Documentation("QVD Output configuration.")
public class QVDOutputConfiguration implements Serializable {

    @Option
    @Documentation("QVD dataset configuration.")
    private QVDDataset dataset;

    // Passed to OutputService.buildWriter as a ContentFormat, whose runtime class selects the
    // writer supplier from the repository.
    @Option
    @Documentation("QVD output configuration.")
    private QVDWriterConfiguration qvdConfiguration;

    // When true, init creates any missing parent directories of the target file before opening it.
    @Option
    @DefaultValue("true")
    @Documentation("Create folder if not exists.")
    private boolean createFolderIfNotExists = true;

    // When false, init overwrites an existing file instead of throwing.
    @Option
    @DefaultValue("true")
    @Documentation("Throw an error if file already exists.")
    private boolean failIfAlreadyExists = true;

}
