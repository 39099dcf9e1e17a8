/*
 * Describes the dataset configuration that the component framework shows: the datastore for the
 * connection, an object type picked from suggestions and an output schema. Lombok supplies getters
 * and chainable setters, and the GridLayout rows set the order of the fields on screen.
 */
package org.talend.components.salesforce.marketing.dataset;

import static lombok.AccessLevel.PRIVATE;
import static org.talend.sdk.component.api.configuration.ui.widget.Structure.Type.OUT;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.talend.components.salesforce.marketing.common.SchemaInfo;
import org.talend.components.salesforce.marketing.datastore.SFMDatastore;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.meta.Documentation;

@Version(1)
@Getter
@Setter
@Accessors(chain = true)
@FieldDefaults(level = PRIVATE)
@DataSet("SalesforceMarketingDataset")
@GridLayout({
        @GridLayout.Row({"datastore"}),
        @GridLayout.Row({"objectType"}),
        @GridLayout.Row({"schema"}),
})
@Documentation("Salesforce marketing dataset.")
public class SFMSoapDataset implements Serializable {

    // The class is Serializable, so this value ties the stored form to this class layout.
    private static final long serialVersionUID = 1;

    @Option
    @Documentation("Salesforce marketing datastore.")
    SFMDatastore datastore;

    // Suggestions come from the "OBJECT_TYPE" action, which receives the "operationType" option as
    // its parameter, so the types offered depend on the chosen operation.
    @Option
    @Documentation("Object type.")
    @Suggestable(value = "OBJECT_TYPE", parameters = "operationType")
    String objectType;

    // The "GUESS_SCHEMA" discovery action fills this field; it starts as an immutable empty list,
    // so it has to be replaced by a new list, not added to.
    @Option
    @Documentation("Schema.")
    @Structure(type = OUT, discoverSchema = "GUESS_SCHEMA")
    List<SchemaInfo> schema = Collections.emptyList();
}
