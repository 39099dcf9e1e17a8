// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

/** The key columns of the output (update/delete/upsert match on them; table creation makes them the primary key). */
@Data
public class Keys implements Serializable {

    @Option
    @Documentation("Key columns.")
    private List<String> keys = new ArrayList<>();
}
