// Stand-in for the maker's shared Azure connection library: only the members 033_ee calls.
package org.talend.components.common.connection.azureblob;

public enum Protocol {
    HTTP,
    HTTPS
}
