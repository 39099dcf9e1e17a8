/*
 * Registers a standalone Talend component named "Get"; the class adds only annotations and a
 * constructor, so everything it does is inherited from AbstractBoxGet.
 */
package org.talend.components.box.get;

import org.talend.components.box.service.BoxService;
import org.talend.components.box.service.I18n;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.standalone.DriverRunner;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "BoxGet")
@DriverRunner(name = "Get")
@Documentation("Box Get component.")
public class BoxGet extends AbstractBoxGet {

    /**
     * Passes the injected configuration, message bundle and BoxService straight to AbstractBoxGet
     * in the same order; this class keeps no fields of its own.
     */
    public BoxGet(final BoxGetConfiguration configuration, final I18n i18n, final BoxService service) {
        super(configuration, i18n, service);
    }
}
