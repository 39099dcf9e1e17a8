package org.talend.studio.components.tck.standardizedate;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

/**
 * Installer task for the component bundled here. It tells the base task which class to use.
 */
public class StandardizeDateInstaller extends TCKComponentInstallerTask {

    /**
     * Returns this concrete class so the base task resolves resources relative to this bundle, not
     * its own.
     */
    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return StandardizeDateInstaller.class;
    }

}
