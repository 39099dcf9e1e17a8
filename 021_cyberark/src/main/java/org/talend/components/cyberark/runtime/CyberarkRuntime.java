/*
 * Abstract runtime base that keeps the reader configuration for subclasses. Its factory always
 * returns a CyberarkCPRuntime, and callers invoke initConnection before getSecretObjectValue.
 */
package org.talend.components.cyberark.runtime;

import lombok.AllArgsConstructor;

import org.talend.components.cyberark.input.CyberarkReaderConfiguration;

@AllArgsConstructor
public abstract class CyberarkRuntime {

	protected CyberarkReaderConfiguration configuration;

	public static CyberarkRuntime getRuntime(CyberarkReaderConfiguration configuration) {
		return new CyberarkCPRuntime(configuration);	
	}
	
	public abstract void initConnection();

	public abstract String getSecretObjectValue();

}
