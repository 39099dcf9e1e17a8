/*
 * Holds the options of the Salesforce output. The main form has the dataset, the action and the
 * upsert key; the advanced form has batching, id retrieval, null and UTC handling, the reject log
 * file and the upsert relations. OutputResultHandler reads batchMode, retrieveInsertId and
 * outputAction from here to decide which columns MAIN rows get.
 */
package org.talend.components.salesforce.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.talend.components.salesforce.configuration.OutputAction;
import org.talend.components.salesforce.configuration.UpsertRelation4Output;
import org.talend.components.salesforce.dataset.SFDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Min;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({ //
        @GridLayout({ //
                @GridLayout.Row({ "dataset" }), //
                @GridLayout.Row({ "outputAction", "upsertKeyColumn" }) //
        }), //
        @GridLayout(names = GridLayout.FormType.ADVANCED, value = { //
                @GridLayout.Row({ "batchMode", "commitLevel" }), //
                @GridLayout.Row({ "retrieveInsertId" }), //
                @GridLayout.Row({ "ignoreNull", "dataTimeUTC" }), //
                @GridLayout.Row({ "logFileName" }), //
                @GridLayout.Row({ "upsertRelationTable" }) //
        }) //
})
@Documentation("Salesforce output configuration.")
public class OutputConfig implements Serializable {

    @Option
    @Documentation("Dataset.")
    private SFDataset dataset = new SFDataset();

    // The default value and the initializer agree on INSERT, so a configuration without the option
    // and a new object behave the same.
    @Option
    @DefaultValue("INSERT")
    @Documentation("Action: insert, update, upsert or delete.")
    private OutputAction outputAction = OutputAction.INSERT;

    // Used only for UPSERT.
    @Option
    @ActiveIf(target = "outputAction", value = "UPSERT")
    @Documentation("External id field that matches upserted records.")
    private String upsertKeyColumn;

    @Option
    @DefaultValue("true")
    @Documentation("Send the records in batches of commitLevel.")
    private boolean batchMode = true;

    // At least 1, and 200 unless set; shown only in batch mode.
    @Option
    @Min(1)
    @DefaultValue("200")
    @ActiveIf(target = "batchMode", value = "true")
    @Documentation("Records per call in batch mode.")
    private int commitLevel = 200;

    // Shown only when batchMode is false; OutputResultHandler adds ids only for INSERT or UPSERT
    // and only when batchMode is false, even if this flag is set.
    @Option
    @ActiveIf(target = "batchMode", value = "false")
    @Documentation("Give the id of each inserted or upserted record on MAIN.")
    private boolean retrieveInsertId;

    @Option
    @Documentation("Leave empty input values out instead of clearing the fields.")
    private boolean ignoreNull;

    @Option
    @Documentation("Send date-time values in UTC.")
    private boolean dataTimeUTC;

    @Option
    @Documentation("File the rejected rows are written to.")
    private String logFileName;

    // Shown only for UPSERT; each row maps an input column to a related record's external id.
    @Option
    @ActiveIf(target = "outputAction", value = "UPSERT")
    @Documentation("Columns that set a relationship through the related record's external id.")
    private List<UpsertRelation4Output> upsertRelationTable = new ArrayList<>();
}
