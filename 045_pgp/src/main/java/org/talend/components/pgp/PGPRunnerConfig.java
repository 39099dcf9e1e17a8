/*
 * Holds the per-run file settings: where the encrypted input is read, where output is written, and
 * an optional passphrase. The passphrase starts as an empty string rather than null. The decrypt
 * runner passes the passphrase unchanged to the key service.
 */
package org.talend.components.pgp;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({
        @GridLayout.Row({ "sourceFilePath" }),
        @GridLayout.Row({ "targetFilePath" }),
        @GridLayout.Row({ "passphrase" })
})
@Documentation("Parameters for using PGP SDK with files.")
public class PGPRunnerConfig implements Serializable {
    // Fixed so serialized instances stay compatible when the class is reloaded with unchanged
    // fields.
    private static final long serialVersionUID = -5707697536139252885L;

    // The decrypt runner opens this path directly with a FileInputStream.
    @Option
    @Documentation("Source file.")
    private String sourceFilePath;

    // The decrypt runner creates any missing parent directories of this path, then truncates or
    // creates the file.
    @Option
    @Documentation("Target file.")
    private String targetFilePath;

    /**
     * Passphrase.
     */
    @Option
    @Credential
    @Documentation("Optional Passphrase.")
    private String passphrase = "";

}
