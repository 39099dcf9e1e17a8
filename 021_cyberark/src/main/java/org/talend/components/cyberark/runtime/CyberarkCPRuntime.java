/*
 * Runtime that delegates to a CyberarkWrapperRuntime. initConnection copies the port, application
 * ID, safe, folder, object name and reason from the configuration into a new wrapper, and
 * getSecretObjectValue returns the wrapper's password.
 */
package org.talend.components.cyberark.runtime;

import org.talend.components.cyberark.CyberarkWrapperRuntime;
import org.talend.components.cyberark.input.CyberarkReaderConfiguration;

public class CyberarkCPRuntime extends CyberarkRuntime {

	private CyberarkWrapperRuntime wrapperRuntime;

	public CyberarkCPRuntime(CyberarkReaderConfiguration configuration) {
		super(configuration);
	}

	@Override
	public void initConnection() {
		wrapperRuntime = new CyberarkWrapperRuntime(configuration.getDataset().getDatastore().getCredProviderServicePort(),
				configuration.getDataset().getAppId(),
				configuration.getDataset().getSafe(),
				configuration.getFolder(),
				configuration.getObjectName(),
				configuration.getReason());
	}

	/**
	 * initConnection must run first, because wrapperRuntime is null until it does.
	 */
	@Override
	public String getSecretObjectValue() {
		return wrapperRuntime.getPassword();
	}

}
