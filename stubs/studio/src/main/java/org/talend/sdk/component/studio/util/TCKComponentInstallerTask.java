// Stand-in for the studio's installer task of framework-based connectors: the base installer's work, for
// installers that name a subclass of this type.
package org.talend.sdk.component.studio.util;

import org.talend.core.model.utils.BaseComponentInstallerTask;

public abstract class TCKComponentInstallerTask extends BaseComponentInstallerTask {

    @Override
    protected abstract Class<? extends TCKComponentInstallerTask> getInstallerClass();
}
