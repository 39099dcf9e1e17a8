/*
 * Connection settings for the CyberArk Credential Provider, which come down to a single port; the
 * dataset embeds them, and the runtime passes the port to the wrapper. The Checkable annotation
 * ties this class to the connection-check action id checkConnection_cyberark.
 */
package org.talend.components.cyberark.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Checkable("checkConnection_cyberark")
@DataStore
@Icon(value = Icon.IconType.CUSTOM, custom = "cyberark")
@GridLayout({
		@GridLayout.Row({ "credProviderServicePort" }),

})
@Documentation("Cyberark connection.")
public class CyberarkVaultDatastore implements Serializable {

	// A boxed Integer, so it can be null when no value is set; it is passed to the wrapper
	// constructor unchanged.
	@Option
	@DefaultValue("18923")
	@Documentation("The port CyberArk Application Credential Provider Service is listening to.")
	private Integer credProviderServicePort;

}
