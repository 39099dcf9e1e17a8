/*
 * Holds the connection settings, the share name and the remote file path that together name one
 * file on a Samba share. The Get and Input components both pass shareDir and remoteFile, in that
 * order, to openFileForInput.
 */
package org.talend.components.samba.common;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@NoArgsConstructor
@AllArgsConstructor
@DataSet("SambaDataset")
@GridLayout({ @GridLayout.Row("connection"), @GridLayout.Row("shareDir"), @GridLayout.Row("remoteFile") })
@Documentation("Samba dataset.")
public class SambaDataset implements Serializable {

    @Option
    @Documentation("Samba connection.")
    private SambaConnection connection;

    @Option
    @Documentation("Shared directory.")
    private String shareDir;

    // Always used together with shareDir and never alone; it is the second argument to
    // openFileForInput.
    @Option
    @Documentation("Remote file directory.")
    private String remoteFile;
}
