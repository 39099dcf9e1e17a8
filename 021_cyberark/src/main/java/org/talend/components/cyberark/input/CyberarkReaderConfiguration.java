/*
 * Top-level input configuration that CyberarkSource receives as its "configuration" option. It
 * nests the dataset and adds the folder, object name and reason that identify the requested
 * password. The main form shows dataset, folder and object name, while reason sits on the advanced
 * form; CyberarkCPRuntime reads every field when it builds its wrapper.
 */
package org.talend.components.cyberark.input;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.cyberark.dataset.CyberarkVaultDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({
		@GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row("folder"), @GridLayout.Row("objectName") }),
		@GridLayout(names = GridLayout.FormType.ADVANCED, value = { @GridLayout.Row("reason") }) })
@Documentation("Input properties.")
public class CyberarkReaderConfiguration implements Serializable{

	@Option
	@Documentation("The Cyberark Credential provider configuration.")
	private CyberarkVaultDataset dataset;

	// Defaults to root; unlike appId and safe, neither folder nor objectName is marked Required.
	@Option
	@DefaultValue("root")
	@Documentation("Specify the name of the folder where the password is stored.")
	private String folder;

	@Option
	@Documentation("The name of the password object to retrieve.")
	private String objectName;

	// Optional and shown only on the advanced form; passed to the wrapper as it is, possibly null.
	@Option
	@Documentation("The reason for retrieving the password.")
	private String reason;

}
