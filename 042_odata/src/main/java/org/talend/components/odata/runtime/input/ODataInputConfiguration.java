/*
 * Holds the user-facing options for reading from an OData source: the dataset, optional query
 * parts and paging, the return type and a studio-only output schema. Each query part pairs a
 * boolean switch with a value field, and the value is shown only while its switch is true.
 * Switches default to false, and the return type defaults to RECORD. The class is Serializable so
 * the whole option set can travel with the component.
 */
package org.talend.components.odata.runtime.input;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.talend.components.odata.dataset.OdataDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Lombok generates the getters and setters used to read these options, along with equals, hashCode
 * and toString.
 */
@Data
@GridLayouts({
        // The first layout holds the main form. The layout named "Advanced" repeats the dataset
        // and adds the paging and ordering pairs. Each switch sits on the same row as the value it
        // enables.
        @GridLayout({
                @GridLayout.Row({ "dataset" }),
                @GridLayout.Row({ "useKey", "keyValue" }),
                @GridLayout.Row({ "useFilter", "filterString" }),
                @GridLayout.Row({ "useSearch", "searchValue" }),
                @GridLayout.Row({ "useSelect", "selectString" }),
                @GridLayout.Row({ "useExpand", "expandString" }),
                @GridLayout.Row({ "returnType" }),
                @GridLayout.Row({ "schema" })
        }),
        @GridLayout(
                names = "Advanced",
                value = {
                        @GridLayout.Row({ "dataset" }),
                        @GridLayout.Row({ "useSkip", "skipValue" }),
                        @GridLayout.Row({ "useTop", "topValue" }),
                        @GridLayout.Row({ "useOrderBy", "orderByString" })
                })
})
public class ODataInputConfiguration implements Serializable {

    @Option
    @Documentation("Dataset.")
    private OdataDataset dataset;

    // The field initializer matches the UI default, so an instance built in code without the form
    // also starts as RECORD.
    @Option
    @DefaultValue("RECORD")
    @Documentation("Return type.")
    private ReturnType returnType = ReturnType.RECORD;

    @Option
    @DefaultValue("false")
    @Documentation("Specify entity key in query.")
    private boolean useKey;

    // Hidden unless useKey is true, and only meaningful while that switch is on.
    @Option
    @ActiveIf(target = "useKey", value = { "true" })
    @Documentation("Entity key.")
    private String keyValue;

    @Option
    @DefaultValue("false")
    @Documentation("Use filter string.")
    private boolean useFilter;

    @Option
    @ActiveIf(target = "useFilter", value = { "true" })
    @Documentation("Filter.")
    private String filterString;

    @Option
    @DefaultValue("false")
    @Documentation("Use $search.")
    private boolean useSearch;

    @Option
    @ActiveIf(target = "useSearch", value = { "true" })
    @Documentation("The $search value.")
    private String searchValue;

    @Option
    @DefaultValue("false")
    @Documentation("Use $select.")
    private boolean useSelect;

    @Option
    @ActiveIf(target = "useSelect", value = { "true" })
    @Documentation("The $select value.")
    private String selectString;

    @Option
    @DefaultValue("false")
    @Documentation("Use $expand.")
    private boolean useExpand;

    @Option
    @ActiveIf(target = "useExpand", value = { "true" })
    @Documentation("The $expand value.")
    private String expandString;

    @Option
    @DefaultValue("false")
    @Documentation("Use $skip.")
    private boolean useSkip;

    // This is a primitive, so it holds 0 when never set. The value only matters while useSkip is
    // true.
    @Option
    @ActiveIf(target = "useSkip", value = { "true" })
    @Documentation("The $skip value.")
    private int skipValue;

    @Option
    @DefaultValue("false")
    @Documentation("Use $top.")
    private boolean useTop;

    // This also defaults to 0 when never set, and it is paired with useTop in the same way.
    @Option
    @ActiveIf(target = "useTop", value = { "true" })
    @Documentation("The $top value.")
    private int topValue;

    @Option
    @DefaultValue("false")
    @Documentation("Use $orderby.")
    private boolean useOrderBy;

    @Option
    @ActiveIf(target = "useOrderBy", value = { "true" })
    @Documentation("Order by.")
    private String orderByString;

    // Shown only in the studio scope. The output-structure widget is filled by the schema
    // discovery action named "Odata_dataset". It starts as an empty list rather than null.
    @Option
    @ActiveIf(target = "ui.scope", value = "studio")
    @Structure(type = Structure.Type.OUT, discoverSchema = "Odata_dataset")
    @Documentation("Schema.")
    private List<String> schema = new ArrayList<>();
}
