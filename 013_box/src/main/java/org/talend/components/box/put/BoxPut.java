/*
 * Registers a standalone Talend component named "Put"; the class adds only annotations and a
 * constructor, so everything it does is inherited from AbstractBoxPut.
 */
package org.talend.components.box.put;

import org.talend.components.box.service.BoxService;
import org.talend.components.box.service.I18n;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.standalone.DriverRunner;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "BoxPut")
@DriverRunner(name = "Put")
@Documentation("Box Put component.")
public class BoxPut extends AbstractBoxPut {

    /**
     * Passes the injected configuration, message bundle and BoxService straight to AbstractBoxPut
     * in the same order; this class keeps no fields of its own.
     */
    public BoxPut(final BoxPutConfiguration configuration, final I18n i18n, final BoxService service) {
        super(configuration, i18n, service);
    }
}
