// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.talend.components.jdbc.dataset.TableNameDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

/** The plain JDBC output's configuration. */
@Data
public class OutputConfig implements Serializable {

    @Option
    @Documentation("Table to write.")
    private TableNameDataset dataset;

    @Option
    @Documentation("What to do with each record.")
    private ActionOnData actionOnData = ActionOnData.INSERT;

    @Option
    @Documentation("Create the table from the first records when it does not exist.")
    private boolean createTableIfNotExists;

    @Option
    @Documentation("Length of the VARCHAR columns of a created table (-1: database default).")
    private int varcharLength = -1;

    @Option
    @Documentation("Use the original field names as column names.")
    private boolean useOriginColumnName;

    @Option
    @Documentation("Rewrite batched statements (drivers that support it).")
    private boolean rewriteBatchedStatements = true;

    @Option
    @Documentation("Key columns.")
    private Keys keys = new Keys();

    @Option
    @Documentation("Sort strategy of a created table (Redshift).")
    private RedshiftSortStrategy sortStrategy = RedshiftSortStrategy.COMPOUND;

    @Option
    @Documentation("Sort keys of a created table (Redshift).")
    private List<String> sortKeys = new ArrayList<>();

    @Option
    @Documentation("Distribution strategy of a created table (Redshift).")
    private DistributionStrategy distributionStrategy = DistributionStrategy.AUTO;

    @Option
    @Documentation("Distribution keys of a created table (Redshift).")
    private List<String> distributionKeys = new ArrayList<>();

    public enum ActionOnData {
        INSERT,
        UPDATE,
        DELETE,
        UPSERT,
        BULK_LOAD
    }
}
