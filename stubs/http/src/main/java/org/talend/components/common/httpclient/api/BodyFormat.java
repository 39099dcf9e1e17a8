// Stand-in for the maker's HTTP client library: the formats a request body can have.
package org.talend.components.common.httpclient.api;

public enum BodyFormat {
    JSON
}
