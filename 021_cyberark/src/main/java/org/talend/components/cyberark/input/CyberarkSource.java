/*
 * Driver-side component that fetches one secret and publishes it as the SECRET return variable.
 * The constructor picks a runtime for the configuration, init opens the connection after
 * construction, run fetches the secret, and finish stores it in the runtime context before
 * destruction. The lifecycle annotations fix that order of calls.
 */
package org.talend.components.cyberark.input;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Getter;

import org.talend.components.cyberark.runtime.CyberarkRuntime;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

@Version(1)
@DriverRunner(name = "Input")
@Documentation("Retrieves a secret from CyberArk Vault using the Central Credential Provider.")
@Icon(value = Icon.IconType.CUSTOM, custom = "cyberark_input")
@ReturnVariables.ReturnVariable( value = "SECRET", description = "Cyberark vault secret content", type = String.class )
public class CyberarkSource implements Serializable {

	private final CyberarkRuntime runtime;

	@RuntimeContext
	@Getter(AccessLevel.PACKAGE)
	private transient RuntimeContextHolder context;

	/**
	 * Cached secret; it stays null until run succeeds, and finish publishes whatever it holds,
	 * null included.
	 */
	private String secret;

	public CyberarkSource(@Option("configuration") final CyberarkReaderConfiguration configuration) {
		runtime = CyberarkRuntime.getRuntime(configuration);
	}

	@PostConstruct
	public void init() {
		runtime.initConnection();
	}

	@RunAtDriver
	public void run() {
		// Skips the fetch on repeated run calls, so each instance fetches the secret at most once.
		if (secret == null) {
			secret = runtime.getSecretObjectValue();
		}
	}

	@PreDestroy
	public void finish() {
		// The context is injected and transient, so it can be absent; in that case the secret is
		// not published.
		if (this.context != null) {
			context.set("SECRET", secret);
		}
	}

}
