// Stand-in for the maker's TableAction: what to do to the target table before loading.
package org.talend.components.common.tableaction;

public class TableAction {

    public enum TableActionEnum {
        NONE,
        DROP_CREATE,
        CREATE,
        CREATE_IF_NOT_EXISTS,
        DROP_IF_EXISTS_AND_CREATE,
        CLEAR,
        TRUNCATE
    }
}
