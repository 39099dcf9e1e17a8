/*
 * Configures the Get component, which copies the file named by the dataset to the local path
 * localFile. The createDir flag decides whether the local parent folders are made first.
 */
package org.talend.components.samba.get;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.components.samba.common.SambaDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@AllArgsConstructor
@NoArgsConstructor
@GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row("localFile"), @GridLayout.Row("createDir") })
@Documentation("Samba row component configuration.")
public class SambaGetConfiguration implements Serializable {

    private static final long serialVersionUID = 41136515460493933L;

    @Option
    @Documentation("Dataset.")
    private SambaDataset dataset;

    // Path of the local file that receives the copy. The file is opened with append set to false,
    // so an existing file is overwritten.
    @Option
    @Documentation("Local file patch.")
    private String localFile;

    // Defaults to true. When set, missing parent directories of localFile are created before
    // writing. A bare name such as "out.txt" has no parent, so nothing is created.
    @Option
    @Documentation("Whether to create the non-exist directory.")
    private boolean createDir = true;

}
