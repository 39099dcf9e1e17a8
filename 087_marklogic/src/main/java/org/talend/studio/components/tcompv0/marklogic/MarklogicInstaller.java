/*
 * Concrete installer task whose only added behavior is naming its own class to the inherited
 * base-task logic.
 */
package org.talend.studio.components.tcompv0.marklogic;

import org.talend.core.model.utils.BaseComponentInstallerTask;

public class MarklogicInstaller extends BaseComponentInstallerTask {

    @Override
    protected Class<? extends BaseComponentInstallerTask> getInstallerClass() {
        // Returns this subclass rather than the base class.
        return MarklogicInstaller.class;
    }
}
