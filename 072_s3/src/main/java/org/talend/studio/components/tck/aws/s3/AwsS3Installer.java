/*
 * Extends the shared component installer task and names this subclass as the installer class.
 */
package org.talend.studio.components.tck.aws.s3;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class AwsS3Installer extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Answers with this subclass itself, not the base task type.
        return AwsS3Installer.class;
    }
}
