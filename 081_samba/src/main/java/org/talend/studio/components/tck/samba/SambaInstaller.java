/*
 * Extends the TCK component installer task and reports its own class as the installer class.
 */
package org.talend.studio.components.tck.samba;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class SambaInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Names this subclass rather than the base task class.
        return SambaInstaller.class;
    }
}
