/*
 * Subclasses the TCK component installer task, overriding only the hook that reports which
 * installer class it is.
 */
package org.talend.studio.components.tck.gemini;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class GeminiInstaller extends TCKComponentInstallerTask {
    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return GeminiInstaller.class;
    }
}
