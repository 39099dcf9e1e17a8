/*
 * Extends the base component installer task and gives it this subclass's own class through an
 * overridden hook.
 */
package org.talend.studio.components.tck.salesforcemarketingstudio;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class SalesforcemarketingstudioInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Returns the concrete subclass rather than the base task type.
        return SalesforcemarketingstudioInstaller.class;
    }
}
