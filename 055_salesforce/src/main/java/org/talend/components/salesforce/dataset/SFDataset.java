/*
 * Names a Salesforce module on a connection, with an optional list of columns. The module
 * suggestions come from loadSalesforceModules, which is given only the datastore, so the
 * connection must be filled in before modules can be listed.
 */
package org.talend.components.salesforce.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.talend.components.salesforce.configuration.SchemaInfo;
import org.talend.components.salesforce.datastore.SFDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataSet("SFDataset")
@GridLayout({ //
        @GridLayout.Row({ "datastore" }), //
        @GridLayout.Row({ "moduleName" }), //
        @GridLayout.Row({ "schema" }) //
})
@Documentation("Salesforce module (sObject) and its columns.")
public class SFDataset implements Serializable {

    // Starts as an empty datastore, so the nested options are never null unless set to null.
    @Option
    @Documentation("Connection.")
    private SFDatastore datastore = new SFDatastore();

    // Example: Account.
    @Option
    @Suggestable(value = "loadSalesforceModules", parameters = "datastore")
    @Documentation("Module (sObject) name, e.g. Account.")
    private String moduleName;

    // Empty: the module's own fields are used.
    @Option
    @Documentation("Columns.")
    private List<SchemaInfo> schema = new ArrayList<>();
}
