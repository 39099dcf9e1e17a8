/*
 * Holds the settings for the standalone PGP encrypt component: the key store, the encrypt action
 * options and the file runner parameters. The grid layouts decide where each option appears in the
 * UI.
 */
package org.talend.components.pgp.encrypt;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.components.pgp.PGPKeyHolder;
import org.talend.components.pgp.PGPRunnerConfig;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * PGPEncrypt standalone component configuration class.
 */
@Data
@NoArgsConstructor
@GridLayouts({
        // The main layout shows all three options, while the Advanced layout repeats the key store
        // and action config but leaves out the runner parameters.
        @GridLayout({
                @GridLayout.Row({"dataStore"}),
                @GridLayout.Row({"actionConfig"}),
                @GridLayout.Row({"pgpRunnerConfig"})
        }),
        @GridLayout(
                names = {"Advanced"},
                value = {
                        @GridLayout.Row({"dataStore"}),
                        @GridLayout.Row({"actionConfig"})
                })
})
@Documentation(" Configuration for the encryption component.")
public class PGPEncryptConfiguration implements Serializable {

    @Option
    @Documentation("The key configuration parameters.")
    private PGPKeyHolder dataStore;

    @Option
    @Documentation("The encrypt action configuration parameters.")
    private PGPEncryptConfig actionConfig;

    // This supplies the source and target paths and the passphrase that the runner reads.
    @Option
    @Documentation("Parameters for using PGP SDK with files.")
    private PGPRunnerConfig pgpRunnerConfig;

}
