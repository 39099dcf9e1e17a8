// Stand-in for the maker's HTTP connector: the HTTP version of the calls.
package org.talend.components.http.configuration;

public enum HttpVersion {
    HTTP_1_1
}
