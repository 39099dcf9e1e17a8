// Stand-in for the maker's Snowflake sink base.
package org.talend.components.snowflake.runtime;

import org.talend.components.api.component.runtime.Sink;
import org.talend.components.snowflake.tsnowflakeoutput.TSnowflakeOutputProperties;

public abstract class SnowflakeSink extends SnowflakeSourceOrSink implements Sink {

    private static final long serialVersionUID = 1L;

    @Override
    public abstract SnowflakeWriteOperation createWriteOperation();

    public TSnowflakeOutputProperties getSnowflakeOutputProperties() {
        return properties instanceof TSnowflakeOutputProperties ? (TSnowflakeOutputProperties) properties : null;
    }
}
