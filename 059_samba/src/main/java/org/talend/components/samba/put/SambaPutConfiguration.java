/*
 * Holds the settings of the put step: the remote dataset to write to, the path of the local file
 * to read, and whether missing remote folders are created first. Lombok generates the accessors
 * and both constructors, and the layout shows the three options one per row.
 */
package org.talend.components.samba.put;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.components.samba.common.SambaDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@NoArgsConstructor
@AllArgsConstructor
@GridLayout(value = { @GridLayout.Row("dataset"),
        @GridLayout.Row("localFile"),
        @GridLayout.Row("createDir") })
@Documentation("Samba put component configuration.")
public class SambaPutConfiguration implements Serializable {

    private static final long serialVersionUID = 41136515460493933L;

    @Option
    @Documentation("Dataset.")
    private SambaDataset dataset;

    @Option
    @Documentation("Local file patch.")
    private String localFile;

    // Defaults to true; the runner passes it to openFileForOutput, which then creates every
    // missing parent folder of the remote file.
    @Option
    @Documentation("Whether to create the non-exist directory.")
    private boolean createDir = true;
}
