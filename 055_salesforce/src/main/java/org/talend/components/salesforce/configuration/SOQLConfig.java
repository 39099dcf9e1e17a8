/*
 * Holds the SOQL text of a manual query. The GUESS_QUERY action is given this object and the
 * dataset two levels up, and its answer fills query.
 */
package org.talend.components.salesforce.configuration;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Updatable;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Code;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row({ "query" }) })
@Documentation("SOQL query.")
public class SOQLConfig implements Serializable {

    @Option
    @Code("sql")
    @Updatable(value = "GUESS_QUERY", parameters = { ".", "../../dataset" }, after = "query")
    @Documentation("SOQL query text.")
    private String query;
}
