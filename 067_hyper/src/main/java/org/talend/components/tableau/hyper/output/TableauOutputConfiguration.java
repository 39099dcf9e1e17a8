/*
 * Holds the Output component's options: the dataset and the output action, which defaults to
 * CREATE. The Main layout shows both options, and the Advanced layout shows the dataset.
 */
package org.talend.components.tableau.hyper.output;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.talend.components.tableau.hyper.dataset.TableauDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayouts({ @GridLayout(names = "Main", value = { @GridLayout.Row("dataset"), @GridLayout.Row("outputAction") }),
		@GridLayout(names = "Advanced", value = @GridLayout.Row("dataset")) })
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TableauOutputConfiguration implements Serializable {

	@Option
	@Documentation("Dataset.")
	private TableauDataset dataset;

	@Option
	@Documentation("Output action.")
	private OutputAction outputAction = OutputAction.CREATE;

	// TableauOutput.publishFile reads this value on the first publish only; every later publish
	// appends no matter which action is set.
	public enum OutputAction {
		CREATE, APPEND, OVERWRITE
	}
}
