/*
 * Extends the TCK component installer task and names itself as the installer class.
 */
package org.talend.studio.components.tck.pinecone.studio;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class PineconeStudioInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // A literal class, so a subclass inheriting this method still returns this class.
        return PineconeStudioInstaller.class;
    }
}
