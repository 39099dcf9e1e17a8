/*
 * Supplies its own class to the inherited TCKComponentInstallerTask so the base installer logic
 * runs for this connector.
 */
package org.talend.studio.components.tck.dataprep;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class DataPrepConnectorInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return DataPrepConnectorInstaller.class;
    }

}
