/*
 * Holds the dataset options for a vault secret lookup: a nested connection datastore plus the
 * application ID and safe name. CyberarkCPRuntime reads all three when it builds its wrapper.
 */
package org.talend.components.cyberark.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.cyberark.datastore.CyberarkVaultDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataSet("CyberarkVaultDataset")
@GridLayout({
		// The row order sets the form layout: connection first, then application ID, then safe.
		@GridLayout.Row({ "datastore" }),
		@GridLayout.Row({ "appId" }),
		@GridLayout.Row({ "safe" }),
})
@Documentation("Cyberark vault dataset.")
public class CyberarkVaultDataset implements Serializable {


	// Not marked Required, unlike appId and safe, yet initConnection reads the port through it
	// with no null check.
	@Option
	@Documentation("The cyberark credential provider connection.")
	private CyberarkVaultDatastore datastore;

	@Option
	@Required
	@Documentation("Specify the unique ID of the application issuing the password request.")
	private String appId;

	@Option
	@Required
	@Documentation("Specify the name of the Safe where the password is stored.")
	private String safe;
	
}
