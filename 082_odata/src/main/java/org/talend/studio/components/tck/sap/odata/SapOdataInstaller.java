package org.talend.studio.components.tck.sap.odata;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

/**
 * Installer task for the SAP OData TCK component.
 */
public class SapOdataInstaller extends TCKComponentInstallerTask {

    /**
     * Each installer subclass reports its own class, not the inherited base type.
     */
    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return SapOdataInstaller.class;
    }

}
