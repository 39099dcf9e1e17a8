package org.talend.studio.components.tcompv0.splunk;

import org.talend.core.model.utils.BaseComponentInstallerTask;

/**
 * Installer task for the Splunk tcompv0 component.
 */
public class SplunkInstaller extends BaseComponentInstallerTask {

    /**
     * Returns this class itself, so the base task works with SplunkInstaller rather than a base
     * type.
     */
    @Override
    protected Class<? extends BaseComponentInstallerTask> getInstallerClass() {
        return SplunkInstaller.class;
    }

}
