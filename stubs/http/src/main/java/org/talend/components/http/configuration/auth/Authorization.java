// Stand-in for the maker's HTTP connector: the kinds of authentication and where an API key goes.
package org.talend.components.http.configuration.auth;

public final class Authorization {

    private Authorization() {
    }

    public enum AuthorizationType {
        NoAuth,
        APIKey,
        Bearer,
        /** "Authorization: Basic" with the user and password of Authentication.basic. */
        Basic
    }

    public enum Destination {
        HEADERS,
        /** The key goes into the query string, under APIKey.queryName. */
        QUERY_PARAMETERS
    }
}
