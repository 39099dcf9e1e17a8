/*
 * Registers a standalone Talend component named "Delete"; the class adds only annotations and a
 * constructor, so everything it does is inherited from AbstractBoxDelete.
 */
package org.talend.components.box.delete;

import org.talend.components.box.service.BoxService;
import org.talend.components.box.service.I18n;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.standalone.DriverRunner;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "BoxDelete")
@DriverRunner(name = "Delete")
@Documentation("Box Delete component.")
public class BoxDelete extends AbstractBoxDelete {

    /**
     * Passes the injected configuration, message bundle and BoxService straight to
     * AbstractBoxDelete in the same order; this class keeps no fields of its own.
     */
    public BoxDelete(final BoxDeleteConfiguration configuration, final I18n i18n, final BoxService service) {
        super(configuration, i18n, service);
    }
}
