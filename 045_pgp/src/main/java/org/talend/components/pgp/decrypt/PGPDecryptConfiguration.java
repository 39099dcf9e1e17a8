/*
 * Gathers the three option groups of the decryption component into one configuration object: key
 * data store, decrypt action settings and file settings. The decrypt runner reads all three in its
 * init method and the file settings again in run. Lombok generates the getters it uses.
 */
package org.talend.components.pgp.decrypt;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.pgp.PGPKeyHolder;
import org.talend.components.pgp.PGPRunnerConfig;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({
        // The main form shows every group. The "Advanced" layout repeats only the data store.
        @GridLayout(value = {
                @GridLayout.Row({ "dataStore" }),
                @GridLayout.Row({ "actionConfig" }),
                @GridLayout.Row({ "pgpRunnerConfig" })
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row({ "dataStore" })
        })
})
@Documentation("Configuration for the decryption component.")
public class PGPDecryptConfiguration implements Serializable {

    // The runner takes the key configuration from here to build consumer options.
    @Option
    @Documentation("The key configuration parameters.")
    private PGPKeyHolder dataStore;

    // The runner needs a non-null action here, or run throws.
    @Option
    @Documentation("The decrypt action configuration parameters.")
    private PGPDecryptConfig actionConfig;

    // Source path, target path and passphrase, all used by the runner.
    @Option
    @Documentation("Parameters for using PGP SDK with files.")
    private PGPRunnerConfig pgpRunnerConfig;

}
