/*
 * Holds the options of an SAP OData read: a dataset, a return type, a schema, and pairs of a use
 * flag and a value for key, filter, $search, $select, $expand, $skip, $top and $orderby. Each
 * value field is active in the form only while its flag is true, and Lombok's @Data generates the
 * accessors. The version checks and the paging check ask the dataset, so dataset must be set
 * before any of them is called.
 */
package org.talend.components.sap.input;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.talend.components.odata.runtime.input.ReturnType;
import org.talend.components.sap.dataset.SapOdataDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Both layouts show the dataset row, while skip, top and orderby appear only in the Advanced
 * layout.
 */
@GridLayouts({ @GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row({ "useKey", "keyValue" }),
        @GridLayout.Row({ "useFilter", "filterString" }), @GridLayout.Row({ "useSearch", "searchValue" }),
        @GridLayout.Row({ "useSelect", "selectString" }), @GridLayout.Row({ "useExpand", "expandString" }),
        @GridLayout.Row({ "returnType" }), @GridLayout.Row({ "schema" }) }),
        @GridLayout(names = "Advanced", value = { @GridLayout.Row("dataset"), @GridLayout.Row({ "useSkip", "skipValue" }),
                @GridLayout.Row({ "useTop", "topValue" }), @GridLayout.Row({ "useOrderBy", "orderByString" }), }) })

@Documentation("Configuration for the SAP OData input component.")
@Data
public class SapOdataInputConfig implements Serializable {

    @Option
    @Documentation("Dataset configuration.")
    private SapOdataDataset dataset;

    // The initializer repeats the UI default, so an instance built directly in code also starts
    // with RECORD rather than null.
    @Option
    @DefaultValue("RECORD")
    @Documentation("Return type.")
    private ReturnType returnType = ReturnType.RECORD;

    @Option
    @DefaultValue("false")
    @Documentation("Specify entity key in query.")
    private boolean useKey;

    @Option
    @ActiveIf(target = "useKey", value = "true")
    @Documentation("Entity key.")
    private String keyValue;

    @Option
    @DefaultValue("false")
    @Documentation("Use filter string.")
    private boolean useFilter;

    @Option
    @ActiveIf(target = "useFilter", value = "true")
    @Documentation("Filter.")
    private String filterString;

    @Option
    @DefaultValue("false")
    @Documentation("Use $search.")
    private boolean useSearch;

    @Option
    @ActiveIf(target = "useSearch", value = "true")
    @Documentation("The $search value.")
    private String searchValue;

    @Option
    @DefaultValue("false")
    @Documentation("Use $select.")
    private boolean useSelect;

    @Option
    @ActiveIf(target = "useSelect", value = "true")
    @Documentation("The $select value.")
    private String selectString;

    @Option
    @DefaultValue("false")
    @Documentation("Use $expand.")
    private boolean useExpand;

    @Option
    @ActiveIf(target = "useExpand", value = "true")
    @Documentation("The $expand value.")
    private String expandString;

    @Option
    @DefaultValue("false")
    @Documentation("Use $skip.")
    private boolean useSkip;

    // As an int this reads 0 when never set, so it carries a value only when useSkip is true;
    // topValue behaves the same way.
    @Option
    @ActiveIf(target = "useSkip", value = "true")
    @Documentation("The $skip value.")
    private int skipValue;

    @Option
    @DefaultValue("false")
    @Documentation("Use $top.")
    private boolean useTop;

    @Option
    @ActiveIf(target = "useTop", value = "true")
    @Documentation("The $top value.")
    private int topValue;

    @Option
    @DefaultValue("false")
    @Documentation("Use $orderby.")
    private boolean useOrderBy;

    @Option
    @ActiveIf(target = "useOrderBy", value = "true")
    @Documentation("Order by.")
    private String orderByString;

    // The form shows this only in the studio scope, where it is filled by the "SapOdataDataset"
    // discovery as an output structure.
    @Option
    @ActiveIf(target = "ui.scope", value = "studio")
    @Structure(discoverSchema = "SapOdataDataset", type = Structure.Type.OUT)
    @Documentation("Schema.")
    private List<String> schema = new ArrayList<>();

    // V2 server-side paging only when no key lookup and no explicit $skip/$top
    boolean isV2PagingApplicable() {
        // Any dataset that does not report V4 counts here. For example, with useKey, useSkip and
        // useTop all false this is true, and turning on useTop makes it false. Filter, search,
        // select, expand and orderby do not affect the result.
        return !isV4() && !isUseKey() && !isUseSkip() && !isUseTop();
    }

    // This reads dataset with no null check, so an unset dataset throws NullPointerException here
    // and in isV4.
    public boolean isV2() {
        return getDataset().isV2();
    }

    public boolean isV4() {
        return getDataset().isV4();
    }

}
