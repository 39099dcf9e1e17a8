// Stand-in for the maker's shared Azure connection library: only the members 033_ee calls.
package org.talend.components.common.connection.adls;

public enum AuthMethod {
    SharedKey,
    SAS,
    ActiveDirectory
}
