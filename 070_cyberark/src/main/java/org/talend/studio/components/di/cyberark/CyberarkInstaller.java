/*
 * Extends the TCK component installer task, with its installer-class hook returning this subclass
 * itself.
 */
package org.talend.studio.components.di.cyberark;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class CyberarkInstaller extends TCKComponentInstallerTask {

	@Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return CyberarkInstaller.class;
    }

}
