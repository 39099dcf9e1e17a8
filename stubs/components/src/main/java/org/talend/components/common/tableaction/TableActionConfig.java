// Stand-in for the maker's TableActionConfig: how table-action SQL writes identifiers.
package org.talend.components.common.tableaction;

public class TableActionConfig {

    public boolean SQL_UPPERCASE_IDENTIFIER = false;

    public String SQL_ESCAPE = "\"";
}
