/*
 * Registers a standalone Talend component named "Copy"; the class adds only annotations and a
 * constructor, so everything it does is inherited from AbstractBoxCopy.
 */
package org.talend.components.box.copy;

import org.talend.components.box.service.BoxService;
import org.talend.components.box.service.I18n;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.standalone.DriverRunner;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "BoxCopy")
@DriverRunner(name = "Copy")
@Documentation("Box Copy component.")
public class BoxCopy extends AbstractBoxCopy {

    /**
     * Passes the injected configuration, message bundle and BoxService straight to AbstractBoxCopy
     * in the same order; this class keeps no fields of its own.
     */
    public BoxCopy(final BoxCopyConfiguration configuration, final I18n i18n, final BoxService service) {
        super(configuration, i18n, service);
    }
}
