/*
 * Exposes one key configuration as a Talend data store named "PGPKeyHolder", so the key settings
 * can be chosen like a connection; the decrypt configuration reaches them through the generated
 * getter.
 */
package org.talend.components.pgp;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataStore("PGPKeyHolder")
@GridLayout(@GridLayout.Row({"pgpKeyConfig"}))
@Documentation("Key configurations for PGP.")
public class PGPKeyHolder implements Serializable {

    @Option
    @Documentation("Holds the key configuration parameters.")
    private PGPKeyConfig pgpKeyConfig;

}
