/*
 * Holds the input's settings: a single dataset option, shown in both the Main and the Advanced
 * layout. Lombok generates chained accessors, so each setter returns the instance and calls can be
 * chained.
 */
package org.talend.components.tableau.hyper.source;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

import org.talend.components.tableau.hyper.dataset.TableauDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Accessors(chain = true)
@GridLayouts({ //
        @GridLayout(names = "Main", value = { //
                @GridLayout.Row("dataset") //
        }), //
        @GridLayout(names = "Advanced", value = { //
                @GridLayout.Row("dataset") //
        }) //
})
public class TableauInputConfiguration implements Serializable {

    @Option
    @Documentation("Dataset.")
    private TableauDataset dataset;
}
