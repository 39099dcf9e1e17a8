/*
 * Holds the output options: the target table, the write action and how to create a missing table.
 * The last three options show only while createTableIfNotExists is on, and KuduTableService reads
 * them only when it creates a table.
 */
package org.talend.components.kudu.output;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.kudu.dataset.KuduDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row("outputAction"), @GridLayout.Row("createTableIfNotExists"),
        @GridLayout.Row("keyColumns"), @GridLayout.Row({ "hashBuckets", "numReplicas" }) })
@Documentation("Kudu output configuration.")
public class KuduOutputConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Table to write.")
    private KuduDataset dataset;

    @Option
    @Documentation("Write operation.")
    private OutputAction outputAction = OutputAction.INSERT;

    @Option
    @Documentation("Create the table from the first record's schema when it does not exist.")
    private boolean createTableIfNotExists = true;

    // When empty, KuduTableService uses the first field of the record schema. For records (id,
    // name), the key is id.
    @Option
    @ActiveIf(target = "createTableIfNotExists", value = "true")
    @Documentation("Primary key columns of a created table; the first record field when empty.")
    private List<String> keyColumns;

    // A value of 2 or more hash-partitions the key columns into that many buckets. Lower values,
    // such as 1, give range partitioning on the key columns with no split points.
    @Option
    @ActiveIf(target = "createTableIfNotExists", value = "true")
    @Documentation("Hash buckets over the key of a created table; below 2, one unbounded range partition.")
    private int hashBuckets = 2;

    // A value of 0 or less leaves the replica count unset, so the cluster decides.
    @Option
    @ActiveIf(target = "createTableIfNotExists", value = "true")
    @Documentation("Replicas of a created table; the cluster's default when 0.")
    private int numReplicas;

    // The write operation to apply to each record.
    public enum OutputAction {
        INSERT,
        UPDATE,
        DELETE
    }
}
