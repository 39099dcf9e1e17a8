// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.dataset;

import java.io.Serializable;

import org.talend.components.jdbc.datastore.JdbcConnection;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

@Data
public abstract class BaseDataSet implements Serializable {

    @Option
    @Documentation("The database.")
    private JdbcConnection connection;
}
