// Stand-in for the maker's HTTP connector: the kinds of authentication and where an API key goes.
package org.talend.components.http.configuration.auth;

public final class Authorization {

    private Authorization() {
    }

    public enum AuthorizationType {
        NoAuth,
        APIKey,
        Bearer
    }

    public enum Destination {
        HEADERS
    }
}
