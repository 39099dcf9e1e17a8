/*
 * Specializes the shared TCK component installer task, overriding only the hook that reports its
 * installer class.
 */
package org.talend.studio.components.tck.stewardship.qlik;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class StewardshipQlikInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Reports this concrete subclass rather than the base type.
        return StewardshipQlikInstaller.class;
    }

}
