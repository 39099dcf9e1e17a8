/*
 * Defines the Salesforce datastore that the framework exposes under the id SFDatastore. It only
 * nests the connection settings in one UI row.
 */
package org.talend.components.salesforce.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataStore("SFDatastore")
@GridLayout({ @GridLayout.Row({ "connectionConfig" }) })
@Documentation("Salesforce datastore.")
public class SFDatastore implements Serializable {

    // Created up front so the nested connection settings are never null.
    @Option
    @Documentation("Connection settings.")
    private SFConnectionConfig connectionConfig = new SFConnectionConfig();
}
