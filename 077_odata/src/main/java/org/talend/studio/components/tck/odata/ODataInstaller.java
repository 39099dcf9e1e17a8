/*
 * Subclasses the TCK component installer task and gives its own class back through
 * getInstallerClass, the one method it overrides.
 */
package org.talend.studio.components.tck.odata;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class ODataInstaller extends TCKComponentInstallerTask {
	 @Override
	    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
	        return ODataInstaller.class;
	    }
}
