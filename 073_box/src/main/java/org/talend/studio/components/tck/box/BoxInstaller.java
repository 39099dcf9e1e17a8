/*
 * Extends the TCK component installer task and reports BoxInstaller itself as the installer class
 * to use.
 */
package org.talend.studio.components.tck.box;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class BoxInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return BoxInstaller.class;
    }

}
