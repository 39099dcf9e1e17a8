// Stand-in for the maker's HTTP client library: a call that could not be made or read.
package org.talend.components.common.httpclient.api;

public class HTTPClientException extends Exception {

    public HTTPClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
