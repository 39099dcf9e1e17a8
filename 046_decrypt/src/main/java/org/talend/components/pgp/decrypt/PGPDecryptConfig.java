/*
 * Holds one serializable option that selects what the decrypt component does, shown in a one-row
 * grid, with accessors generated by Lombok.
 */
package org.talend.components.pgp.decrypt;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row({ "action" }) })
@Documentation("Configuration for the Decrypt.")
public class PGPDecryptConfig implements Serializable {

    // The default is Decrypt, so a configuration that never sets this option still selects an
    // action.
    @Option
    @Documentation("Decrypt action.")
    private BehaviorEnum action = BehaviorEnum.Decrypt;
    
    public enum BehaviorEnum {
        Decrypt, DecryptAndValidate, Validate
    }
}
