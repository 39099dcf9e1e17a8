/*
 * Supplies its own class to the inherited TCK component installer task.
 */
package org.talend.studio.components.tck.qlik;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class QlikInstaller extends TCKComponentInstallerTask {

    /**
     * Returns this concrete subclass, not the base task type.
     */
    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return QlikInstaller.class;
    }

}
