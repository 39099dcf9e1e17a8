/*
 * Concrete TCK component installer task whose only customization is reporting its own class.
 */
package org.talend.studio.components.tck.semanticMatch;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class SemanticMatchInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Returns this subclass itself rather than the base installer type.
        return SemanticMatchInstaller.class;
    }

}
