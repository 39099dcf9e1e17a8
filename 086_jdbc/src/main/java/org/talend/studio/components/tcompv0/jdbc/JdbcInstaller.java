/*
 * Extends the base component installer task, adding only a method that reports its own class.
 */
package org.talend.studio.components.tcompv0.jdbc;

import org.talend.core.model.utils.BaseComponentInstallerTask;

public class JdbcInstaller extends BaseComponentInstallerTask {

    @Override
    protected Class<? extends BaseComponentInstallerTask> getInstallerClass() {
        // The base task receives this concrete subclass rather than its own type.
        return JdbcInstaller.class;
    }

}
