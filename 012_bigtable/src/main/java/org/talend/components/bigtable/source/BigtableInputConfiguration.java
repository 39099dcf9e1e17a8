/*
 * Holds the Bigtable input settings and turns the chosen row-key filter into plain string
 * parameters for the reader. The UI shows only the field matching filterType, and
 * getFilterParametrs likewise reads only that field, so values left in the other fields are
 * ignored.
 */
package org.talend.components.bigtable.source;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

import org.talend.components.bigtable.dataset.BigtableDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Min;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayout({
        @GridLayout.Row({ "dataset" }),
        @GridLayout.Row({ "filterType" }),
        @GridLayout.Row({ "rowKeyValue" }),
        @GridLayout.Row({ "range" }),
        @GridLayout.Row({ "prefix" }),
        @GridLayout.Row({ "cellsPerColumn" })
})
@Data
@Documentation("Bigtable Input properties.")
public class BigtableInputConfiguration implements Serializable {

    @Option
    @Documentation("Bigtable dataset.")
    private BigtableDataset dataset;

    @Option
    @Documentation("Specify row key filter.")
    private RowKeyFilters filterType = RowKeyFilters.NONE;

    @Option
    @ActiveIf(target = "filterType", value = { "ROW_KEY" })
    @Documentation("Specify row key value.")
    private String rowKeyValue;

    @Option
    @ActiveIf(target = "filterType", value = { "RANGE" })
    @Documentation("Specify filter ranges value.")
    private List<RangeTable> range = new ArrayList<>();

    @Option
    @ActiveIf(target = "filterType", value = { "PREFIX" })
    @Documentation("Specify prefix filter parameter value.")
    private String prefix;

    // Limits how many of the newest cells per column are read; BigtableSource switches to its
    // array-capable JSON form for any value other than 1.
    @Option
    @Min(1)
    @Required
    @Documentation("Reads the most recent N cells from each column.")
    private int cellsPerColumn = 1;

    // Returns one array per filter condition. ROW_KEY "user#42" gives [["user#42"]], two range
    // rows a-c and x-z give [[a, c], [x, z]], and NONE or any other type gives an empty list. A
    // null rowKeyValue or prefix is passed through as a null element.
    public List<String[]> getFilterParametrs() {
        if (filterType == RowKeyFilters.ROW_KEY) {
            return Collections.singletonList(new String[] { rowKeyValue });
        } else if (filterType == RowKeyFilters.RANGE) {
            return range.stream().map(this::convertRangeParameterToArray).collect(Collectors.toList());
        } else if (filterType == RowKeyFilters.PREFIX) {
            return Collections.singletonList(new String[] { prefix });
        } else {
            return Collections.emptyList();
        }
    }

    private String[] convertRangeParameterToArray(RangeTable range) {
        return new String[] { range.getFrom(), range.getTo() };
    }
}
