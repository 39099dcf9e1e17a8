/*
 * Subclasses the inherited installer task only to supply its own class through getInstallerClass.
 */
package org.talend.studio.components.di.neo4jv4importtool;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class Neo4jv4ImportToolInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Returns this exact class literal, so the inherited task receives this subclass rather
        // than its base.
        return Neo4jv4ImportToolInstaller.class;
    }
}
