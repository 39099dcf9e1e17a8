// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.dataset;

import java.util.List;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@DataSet("TableNameDataset")
public class TableNameDataset extends BaseDataSet {

    @Option
    @Documentation("Table name.")
    private String tableName;

    @Option
    @Documentation("Columns (null: all).")
    private List<String> listColumns;
}
