// Stand-in for the maker's HTTP connector: what the output of a call holds. Without one, each output record holds
// the status, the headers and the body.
package org.talend.components.http.configuration;

public enum OutputContent {
    BODY_ONLY,
    STATUS_HEADERS_BODY
}
