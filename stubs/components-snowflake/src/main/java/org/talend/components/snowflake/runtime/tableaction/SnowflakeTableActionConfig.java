// Stand-in for the maker's Snowflake table-action config: identifiers upper-cased on request.
package org.talend.components.snowflake.runtime.tableaction;

import org.talend.components.common.tableaction.TableActionConfig;

public class SnowflakeTableActionConfig extends TableActionConfig {

    public SnowflakeTableActionConfig(final Boolean upperCase) {
        SQL_UPPERCASE_IDENTIFIER = Boolean.TRUE.equals(upperCase);
    }
}
