package org.talend.components.bigtable.common;

import com.google.cloud.bigtable.admin.v2.BigtableTableAdminClient;
import com.google.cloud.bigtable.data.v2.BigtableDataClient;

import lombok.Data;

/**
 * The data and admin clients of one connection; refConnectionUsed marks a reference connection, which its
 * owner (the close-connection action) closes, not the component.
 */
@Data
public class BigTableConnectionWrapper {

    private final BigtableDataClient dataConnection;

    private final BigtableTableAdminClient adminConnection;

    /**
     * Not final, so it is left out of the Lombok constructor and set after the two clients are
     * wrapped.
     */
    private boolean refConnectionUsed;
}
